/*
 * Drives the shop screens under Robolectric against the stub server. Each test signs in, opens a
 * screen through an intent or a tab, and uses waitFor until the server's answers have reached the
 * lists. It then checks the rows, the intents the screen starts, the toasts and the server's
 * request log. Tests that stop the server restart it on the same port from its seed, so they sign
 * in again and copy goods again before the screen asks anew. The helpers at the end build the
 * intents the app itself sends, and wait for fragments, seller rows and dialogs before returning
 * them.
 */
package com.almezo.anz.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.anz.android.activity.CartActivity;
import com.almezo.anz.android.activity.ProductBrowserActivity;
import com.almezo.anz.android.activity.ProductDetailActivity;
import com.almezo.anz.android.activity.SearchActivity;
import com.almezo.anz.android.adapter.ProductTabAdapter;
import com.almezo.anz.android.model.SearchHistory;
import com.almezo.anz.android.view.FlowTagLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.Peek;
import stubserver.StubServer;

/** The shop tab, browsing a category, search with history, product detail and add to cart. */
public class ShopTest extends ScreenTest {

    // ------------------------------------------------------------------ shop tab

    @Test
    public void shopTabListsGoodsAndOpensItsScreens() {
        Activity main = signIn(PHONE, PASSWORD);
        View tab = shopTab(main).getView();
        ListView list = list(tab, R.id.product_list);
        // The first page holds ten rows; the cart count below is filled by a separate answer, so
        // it is awaited on its own.
        waitFor(() -> goods(list).size() == 10);
        assertEquals("丰玉8号玉米种子", goods(list).get(0).getGoodsName());
        waitFor(() -> text(tab, R.id.tv_cart_count).equals("4"));

        // List positions count the pull-to-refresh header row, so position 2 is the second goods
        // row (index 1), whose id is 15.
        list.performItemClick(null, 2, 0);
        assertEquals(15, assertOpens(main, ProductDetailActivity.class).getIntExtra("goods_id", -1));
        // The shortcuts are in type order: the first opens the browser with type 1 and the fifth
        // with type 5.
        int[] shortcuts = {R.id.layout_feiliao, R.id.layout_nongyao, R.id.layout_zhongzi, R.id.layout_nongji, R.id.layout_nongmo};
        for (int i = 0; i < shortcuts.length; i++) {
            tab.findViewById(shortcuts[i]).performClick();
            assertEquals(i + 1, assertOpens(main, ProductBrowserActivity.class).getIntExtra("type", -1));
        }
        tab.findViewById(R.id.top_btn_right).performClick();
        assertOpens(main, SearchActivity.class);
        tab.findViewById(R.id.btn_cart).performClick();
        assertOpens(main, CartActivity.class);
    }

    @Test
    public void shopTabPagesRefreshesAndScrollsBackToTop() {
        // The row count is checked after each scroll, so the list's layout must settle only when
        // the test scrolls.
        picturesOnlyOnWifi(); // no picture arrives at a random time and lays the list out again
        View tab = shopTab(signIn(PHONE, PASSWORD)).getView();
        ListView list = list(tab, R.id.product_list);
        View toTop = tab.findViewById(R.id.btn_to_top);
        waitFor(() -> goods(list).size() == 10);
        assertEquals(View.INVISIBLE, toTop.getVisibility());
        // Each scroll to the last row asks for the next page of ten: 10 becomes 20, then 27 after
        // a short third page.
        scrollToEnd(list);
        waitFor(() -> goods(list).size() == 20);
        scrollToEnd(list);
        waitFor(() -> goods(list).size() == 27);
        scrollToEnd(list);
        // The back-to-top button only appears once the list has been scrolled away from its first
        // rows.
        assertEquals(View.VISIBLE, toTop.getVisibility());

        toTop.performClick();
        // The scroll back is animated, so the main looper's clock is advanced a second before
        // reading the position.
        later(1000);
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(View.INVISIBLE, toTop.getVisibility());
        pull(tab.findViewById(R.id.product_list));
        // A pull reloads from page one, leaving ten rows. Because the third page held only 7 of
        // 10, the list stopped paging, and no request for page_start=30 was ever sent.
        waitFor(() -> goods(list).size() == 10);
        assertEquals(0, requests("GET", "/buyer/goods?page_start=30"));
    }

    @Test
    public void aPullOnTheSecondShopTabGoesBackToTheFirstThatStillPages() {
        View tab = shopTab(signIn(PHONE, PASSWORD)).getView();
        ListView list = list(tab, R.id.product_list);
        waitFor(() -> goods(list).size() == 10);
        // The second tab starts empty; a pull on it goes back to the first tab's goods, and the
        // scroll that follows must still load the second page.
        tab.findViewById(R.id.tv_changmai).performClick();
        assertEquals(0, goods(list).size());
        pull(tab.findViewById(R.id.product_list));
        // The pull shows a progress dialog; scrolling before it closes could race the first page's
        // answer.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        scrollToEnd(list);
        waitFor(() -> goods(list).size() == 20);
    }

    @Test
    public void bannerPagesByItselfAndItsDotFollows() {
        View tab = shopTab(signIn(PHONE, PASSWORD)).getView();
        ViewPager banner = tab.findViewById(R.id.view_pager_banner);
        LinearLayout dots = tab.findViewById(R.id.ll);
        assertEquals(4, banner.getAdapter().getCount());
        assertEquals(asList(true, false, false, false), enabled(dots));
        // The banner turns every 2500 ms: one step moves to page 1 and the dot follows. Two more
        // reach page 3, and the fourth wraps back to page 0.
        later(2500);
        assertEquals(1, banner.getCurrentItem());
        assertEquals(asList(false, true, false, false), enabled(dots));
        later(2500);
        later(2500);
        assertEquals(3, banner.getCurrentItem());
        later(2500);
        assertEquals(0, banner.getCurrentItem());
        assertEquals(asList(true, false, false, false), enabled(dots));
    }

    // ------------------------------------------------------------------ browsing a category

    @Test
    public void categoryShowsItsSubCategoriesAsTabsWithTheirGoods() {
        signIn(PHONE, PASSWORD);
        ProductBrowserActivity browser = browse(1);
        TabLayout tabs = browser.findViewById(R.id.product_browser_tab_layout);
        // Tab 0 lists the whole category, and the other four tabs come from the server's
        // sub-categories of type 1.
        waitFor(() -> tabs.getTabCount() == 5);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(asList("全部", "大量元素肥", "水溶肥", "有机肥", "中微量元素肥"), titles);
        ListView all = tabList(browser, 0);
        waitFor(() -> goods(all).size() == 8);
        // The skus are taken off sale before tab 3 is first selected, so its first request already
        // gets no rows.
        Peek.skuStatus(501, 0); // the seller takes both organic fertilisers off sale: that tab shows "暂无相关商品"
        Peek.skuStatus(601, 0);

        tabs.getTabAt(2).select();
        idle();
        ListView water = tabList(browser, 2);
        waitFor(() -> goods(water).size() == 2);
        assertEquals(asList("大量元素水溶肥20-20-20+TE", "高钾型水溶肥10-6-40"), names(water));
        // Position 1 is the second row because the header takes position 0, so it opens goods 3.
        water.performItemClick(null, 1, 0);
        assertEquals(3, assertOpens(browser, ProductDetailActivity.class).getIntExtra("goods_id", -1));
        tabs.getTabAt(3).select();
        idle();
        ListView organic = tabList(browser, 3);
        // An empty answer shows the list's empty view instead of rows.
        waitFor(() -> organic.getEmptyView().isShown());
    }

    @Test
    public void categoryTabPagesRefreshesAndScrollsBackToTop() {
        picturesOnlyOnWifi(); // no picture arrives at a random time and lays the list out again
        signIn(PHONE, PASSWORD);
        // Five copies of goods 1 raise the category from 8 to 13 goods, so the all tab needs a
        // second page (10 then 3).
        copyGoods(1, 5);
        ProductBrowserActivity browser = browse(1);
        ListView all = tabList(browser, 0);
        ListView next = tabList(browser, 1);
        // the tabs share the back-to-top button: the next tab's first layout must not hide it later
        waitFor(() -> goods(all).size() == 10 && !goods(next).isEmpty());
        scrollToEnd(all);
        waitFor(() -> goods(all).size() == 13);
        // A copy's name shows that the second page came from the copies.
        assertTrue(names(all).contains("硫酸钾型复合肥15-15-15 6号"));

        View toTop = browser.findViewById(R.id.btn_to_top);
        assertEquals(View.VISIBLE, toTop.getVisibility());
        toTop.performClick();
        // The smooth scroll only moves as the looper clock runs, so each poll advances it 100 ms
        // until the first row is on screen.
        waitFor(() -> {
            later(100);
            return all.getFirstVisiblePosition() == 0;
        });
        // list() returned the inner ListView; the widget that takes the pull sits two parents
        // above it.
        pull((View) all.getParent().getParent());
        waitFor(() -> goods(all).size() == 10);
    }

    @Test
    public void categoryTabAsksForAFailedPageAgain() {
        signIn(PHONE, PASSWORD);
        copyGoods(1, 5);
        ListView all = tabList(browse(1), 0);
        waitFor(() -> goods(all).size() == 10);
        // Goods 1 with five copies, as above, so the retried page brings the total to 13.
        scrollToEndFailingOnce(all, 1, 5);
        waitFor(() -> goods(all).size() == 13);
    }

    /**
     * Scrolls to the end while the server is down, then brings it back from its seed, signed in
     * and with the copies of this goods, and scrolls to the end again.
     */
    private void scrollToEndFailingOnce(ListView list, long id, int copies) {
        int port = server.port();
        // Stopping the server drops its state, so the restarted one has neither the session nor
        // the copies until they are recreated below.
        StubServer.stop();
        scrollToEnd(list);
        // The failed page shows this toast; only then is the server brought back.
        waitFor(() -> "网络连接不可用".equals(ShadowToast.getTextOfLatestToast()));

        server = StubServer.start(port);
        signIn(PHONE, PASSWORD);
        copyGoods(id, copies);
        // Going back to the first row first makes the next scroll to the end a fresh scroll that
        // asks for the page again.
        list.setSelection(0);
        idle();
        scrollToEnd(list);
    }

    @Test
    public void categorySearchBoxSavesTermsAndSuggestsThem() {
        signIn(PHONE, PASSWORD);
        ProductBrowserActivity browser = browse(1);
        click(browser, R.id.btn_search);
        // An empty box is refused with a toast before any screen opens.
        assertEquals("输入不能为空", toast());
        ((TextView) browser.findViewById(R.id.search_view)).setText("尿素");
        click(browser, R.id.btn_search);
        assertEquals("尿素", assertOpens(browser, SearchActivity.class).getStringExtra("search_text"));

        // A second browser screen reads the saved history: the single saved term fills the box's
        // suggestions.
        ProductBrowserActivity again = browse(1);
        AutoCompleteTextView box = again.findViewById(R.id.search_view);
        assertEquals(1, box.getAdapter().getCount());
        box.requestFocus();
        box.setText("尿素");
        box.showDropDown();
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // The click goes through the suggestion popup's list, as a tap on a suggestion would.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals("尿素", assertOpens(again, SearchActivity.class).getStringExtra("search_text"));
    }

    @Test
    public void categoryShowsRetryOnNetworkErrorAndRetryLoadsIt() {
        int port = server.port();
        // The server is down before the screen opens, so the category's first request fails.
        StubServer.stop();
        ProductBrowserActivity browser = browse(1);
        View retry = browser.findViewById(R.id.tv_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // While the retry text shows, the tabs and pager are hidden.
        assertEquals(View.GONE, browser.findViewById(R.id.layout_viewpage).getVisibility());

        server = StubServer.start(port);
        // The restarted server has no session, so signing in again comes before the retry.
        signIn(PHONE, PASSWORD);
        click(browser, R.id.tv_retry);
        TabLayout tabs = browser.findViewById(R.id.product_browser_tab_layout);
        waitFor(() -> tabs.getTabCount() == 5);
        assertEquals(View.GONE, retry.getVisibility());
    }

    // ------------------------------------------------------------------ search

    @Test
    public void searchListsGoodsWhoseNameHoldsTheText() {
        signIn(PHONE, PASSWORD);
        SearchActivity search = search("种子");
        ListView list = list(search.getWindow().getDecorView(), R.id.search_list);
        // Five goods hold the text, and each row's name is checked to contain it.
        waitFor(() -> goods(list).size() == 5);
        for (String name : names(list)) {
            assertTrue(name, name.contains("种子"));
        }
        // Position 1 is the first goods row, below the header.
        list.performItemClick(null, 1, 0);
        assertEquals(goods(list).get(0).getGoodsId(), assertOpens(search, ProductDetailActivity.class).getIntExtra("goods_id", -1));
    }

    @Test
    public void searchSendsThePlusOfANameAsItIs() {
        signIn(PHONE, PASSWORD);
        ListView list = list(search("20+TE").getWindow().getDecorView(), R.id.search_list);
        waitFor(() -> goods(list).size() == 1);
        assertEquals("大量元素水溶肥20-20-20+TE", goods(list).get(0).getGoodsName());
        // The plus is sent encoded as %2B. A bare plus in a query would be read as a space, and
        // the name would not match.
        assertEquals(1, requests("GET", "/buyer/goods?page_start=0&page_step=10&goods_name=20%2BTE"));
    }

    @Test
    public void aRowReusedForGoodsWithoutAPictureDropsThePreviousPicture() {
        signIn(PHONE, PASSWORD);
        ListView list = list(search("种子").getWindow().getDecorView(), R.id.search_list);
        waitFor(() -> goods(list).size() == 5);
        // Only the model changes; the adapter reads it when the row is next bound.
        goods(list).get(1).setMainPicUrl("");
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A row built for goods with a picture gets a tag and a click listener on its icon.
        View row = adapter.getView(0, null, list);
        ImageView icon = row.findViewById(R.id.list_goods_item_icon);
        assertTrue(icon.hasOnClickListeners());
        // Passing that row back as the recycled view returns the same view, now bound to goods
        // without a picture.
        assertEquals(row, adapter.getView(1, row, list));
        assertEquals(null, icon.getTag());
        assertFalse(icon.hasOnClickListeners());
        // The reused icon has lost the tag and listener, and shows the default drawable.
        assertEquals(R.drawable.ic_default_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchNextPageAddsRowsAndANewSearchStartsAtTheFirstPage() {
        signIn(PHONE, PASSWORD);
        // Goods 2 and its 11 copies make 12 matches for this text: a page of 10, then 2.
        copyGoods(2, 11);
        SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class));
        ListView list = list(search.getWindow().getDecorView(), R.id.search_list);
        // Page-0 requests are counted before searching, so the later wait can ask for a set number
        // more.
        int firstPages = requests("GET", "/buyer/goods?page_start=0&page_step=10&goods_name=");
        ((TextView) search.findViewById(R.id.search_view)).setText("尿素");
        click(search, R.id.btn_search);
        waitFor(() -> goods(list).size() == 10);
        // a next page that fails is asked for again
        scrollToEndFailingOnce(list, 2, 11);
        waitFor(() -> goods(list).size() == 12);
        assertEquals("高塔尿素", goods(list).get(0).getGoodsName());

        // Searching the same text again starts over at page 0, so the list holds the 12 goods once
        // each, not 24.
        click(search, R.id.btn_search);
        waitFor(() -> requests("GET", "/buyer/goods?page_start=0&page_step=10&goods_name=") == firstPages + 2);
        waitFor(() -> goods(list).size() == 12);
        assertEquals("高塔尿素", goods(list).get(0).getGoodsName());
        assertEquals(12, new HashSet<>(names(list)).size());
    }

    @Test
    public void searchSavesNewTermsAndOffersTheLastTenNewestFirst() {
        signIn(PHONE, PASSWORD);
        SearchActivity first = start(SearchActivity.class, intent(SearchActivity.class));
        TextView box = first.findViewById(R.id.search_view);
        // Twelve searches with eleven distinct terms. The repeated t5 is not saved again, and the
        // oldest term, t1, falls out of the ten kept.
        for (String term : asList("t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9", "t10", "玉米", "t5")) {
            box.setText(term);
            click(first, R.id.btn_search);
        }

        SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class));
        // The history popup shows after a short delay once the screen opens.
        later(200);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView history = popup.getContentView().findViewById(R.id.lv_search_history);
        List<String> terms = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            terms.add(((SearchHistory) history.getAdapter().getItem(i)).getText());
        }
        assertEquals(asList("玉米", "t10", "t9", "t8", "t7", "t6", "t5", "t4", "t3", "t2"), terms);

        // Picking a term closes the popup, puts the term in the box and searches it, which finds
        // two goods.
        history.performItemClick(null, 0, 0);
        assertFalse(popup.isShowing());
        assertEquals("玉米", text(search, R.id.search_view));
        ListView list = list(search.getWindow().getDecorView(), R.id.search_list);
        waitFor(() -> goods(list).size() == 2);
    }

    @Test
    public void searchRefusesEmptyTextAndSaysWhenNothingMatches() {
        signIn(PHONE, PASSWORD);
        SearchActivity search = start(SearchActivity.class, intent(SearchActivity.class));
        click(search, R.id.btn_search);
        // Empty text is refused locally with a toast.
        assertEquals("输入不能为空", toast());
        ((TextView) search.findViewById(R.id.search_view)).setText("拖拉机");
        click(search, R.id.btn_search);
        // A term that matches nothing gets this toast from the answer and leaves the list empty.
        waitFor(() -> "该商品不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, goods(list(search.getWindow().getDecorView(), R.id.search_list)).size());
    }

    // ------------------------------------------------------------------ product detail

    @Test
    public void productDetailShowsTheGoodsAndAddsItToTheCart() {
        signIn(PHONE, PASSWORD);
        ProductDetailActivity detail = detail(2);
        assertEquals("高塔尿素", text(detail, R.id.tv_product_name));
        assertEquals("118.0元", text(detail, R.id.tv_product_sale_price));
        assertEquals("130.0元", text(detail, R.id.tv_product_origin_price));
        assertEquals("惠农农资", text(detail, R.id.tv_seller_name));
        ListView images = detail.findViewById(R.id.lv_detail_imgs);
        assertEquals(2, images.getAdapter().getCount());
        assertTrue(((String) images.getAdapter().getItem(0)).endsWith("/files/img/goods-2-1.png"));
        // The cart count arrives with its own request; adding one item takes it from 4 to 5.
        waitFor(() -> text(detail, R.id.tv_cart_count).equals("4"));

        click(detail, R.id.btn_add_cart);
        assertEquals("已加入购物车", toast());
        waitFor(() -> text(detail, R.id.tv_cart_count).equals("5"));
    }

    @Test
    public void skuTagsSelectOneSkuAndShowItsPrices() {
        signIn(PHONE, PASSWORD);
        ProductDetailActivity detail = detail(1);
        FlowTagLayout tags = detail.findViewById(R.id.mobile_flow_layout);
        assertEquals(2, tags.getChildCount());
        assertEquals("50kg/袋", ((TextView) tags.getChildAt(1)).getText().toString());
        // The first sku is selected when the screen opens, and its prices are shown.
        assertEquals(asList(0), tags.getSelectedList());
        assertEquals("158.0元", text(detail, R.id.tv_product_sale_price));

        tags.getChildAt(1).performClick();
        assertEquals(asList(1), tags.getSelectedList());
        assertEquals("192.0元", text(detail, R.id.tv_product_sale_price));
        assertEquals("210.0元", text(detail, R.id.tv_product_origin_price));

        // A click on the selected tag deselects it, which hides the price and makes adding to the
        // cart ask for a sku.
        tags.getChildAt(1).performClick();
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.tv_product_sale_price).getVisibility());
        click(detail, R.id.btn_add_cart);
        assertEquals("请选择商品规格!", toast());
    }

    @Test
    public void quantityStaysBetweenOneAnd99999AndTheServerJudgesStock() {
        signIn(PHONE, PASSWORD);
        ProductDetailActivity detail = detail(1);
        // The count cannot go below 1, so reducing from 1 leaves it at 1.
        click(detail, R.id.btn_reduce);
        assertEquals("1", text(detail, R.id.tv_product_buy_count));
        click(detail, R.id.btn_plus);
        assertEquals("2", text(detail, R.id.tv_product_buy_count));

        Dialog dialog = countDialog(detail);
        EditText field = dialog.findViewById(R.id.tv_dialog_buy_count);
        assertEquals("2", field.getText().toString());
        field.setText("99999");
        // In the dialog, plus at 99999 and reduce at 1 both leave the field as it is.
        dialog.findViewById(R.id.btn_dialog_plus).performClick();
        assertEquals("99999", field.getText().toString());
        field.setText("1");
        dialog.findViewById(R.id.btn_dialog_reduce).performClick();
        assertEquals("1", field.getText().toString());
        for (String wrong : asList("", "0")) {
            // The earlier toast is cleared so that the check reads this round's toast.
            ShadowToast.reset();
            field.setText(wrong);
            // Empty text and 0 are both refused, and the dialog stays open.
            dialog.findViewById(R.id.btn_confirm).performClick();
            assertEquals("请输入正确的购买数量", toast());
            assertTrue(dialog.isShowing());
        }
        field.setText("99999");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        // The count confirmed in the dialog is now the screen's count, and plus cannot pass 99999.
        click(detail, R.id.btn_plus);
        assertEquals("99999", text(detail, R.id.tv_product_buy_count));

        dialog = countDialog(detail);
        ((EditText) dialog.findViewById(R.id.tv_dialog_buy_count)).setText("5");
        // Cancel discards the 5 typed in the field.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals("99999", text(detail, R.id.tv_product_buy_count));

        ShadowToast.reset();
        click(detail, R.id.btn_add_cart);
        // The client lets 99999 through; the server checks the stock and answers with how many can
        // be bought, which the toast shows.
        assertEquals("“硫酸钾型复合肥15-15-15”库存不足，最多可购买800件", toast());
    }

    @Test
    public void phoneRowOpensTheDialerAndAPullReloads() {
        signIn(PHONE, PASSWORD);
        ProductDetailActivity detail = detail(1);
        assertEquals("13905310001", text(detail, R.id.tv_seller_phone));
        click(detail, R.id.layout_phone);
        Intent dial = nextStarted(detail);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13905310001", dial.getDataString());

        // The trailing space keeps the prefix from also matching longer ids such as
        // /buyer/goods/10, since each log line goes on after the path.
        int loads = requests("GET", "/buyer/goods/1 ");
        int sellerLoads = requests("GET", "/buyer/cart/sellerInfo");
        pull(detail.findViewById(R.id.refresh));
        // A pull reloads the goods and their seller, one request each.
        waitFor(() -> requests("GET", "/buyer/goods/1 ") == loads + 1 && requests("GET", "/buyer/cart/sellerInfo") == sellerLoads + 1);
    }

    @Test
    public void aSellerAnswerWithoutTheSellerKeepsTheSellerRow() throws InterruptedException {
        signIn(PHONE, PASSWORD);
        ProductDetailActivity detail = detail(1);
        int loads = requests("GET", "/buyer/goods/1 ");
        int sellerLoads = requests("GET", "/buyer/cart/sellerInfo");
        // While the store is held, the server cannot answer, so the pull starts its requests
        // before any answer comes back.
        synchronized (StubServer.store()) { // the server answers nothing while the pull runs the screen
            pull(detail.findViewById(R.id.refresh));
        }
        // the session ends once the goods have come back, before the screen asks for their seller
        for (int i = 0; i < 500 && requests("GET", "/buyer/goods/1 ") == loads; i++) {
            Thread.sleep(20);
        }
        // Resetting ends the session, so the seller request that follows gets an answer without
        // the seller in it.
        StubServer.reset();
        waitFor(() -> requests("GET", "/buyer/cart/sellerInfo") == sellerLoads + 1);
        long answered = System.currentTimeMillis();
        // Gives the screen half a second after that answer, then checks that the phone shown
        // earlier is still there.
        waitFor(() -> System.currentTimeMillis() > answered + 500);
        assertEquals("13905310001", text(detail, R.id.tv_seller_phone));
    }

    // ------------------------------------------------------------------ helpers

    /** Pictures load on Wi-Fi only, and the test network is not Wi-Fi. */
    private static void picturesOnlyOnWifi() {
        // Pictures are then not fetched, so no late image changes the list's layout during the row
        // counts.
        DefaultPreference.putBoolean(RuntimeEnvironment.getApplication(), "key_wifi_download_image", true);
    }

    private static List<Boolean> enabled(LinearLayout dots) {
        List<Boolean> states = new ArrayList<>();
        for (int i = 0; i < dots.getChildCount(); i++) {
            // One entry per dot, in order; the enabled dot marks the banner's current page.
            states.add(dots.getChildAt(i).isEnabled());
        }
        return states;
    }

    private static ProductBrowserActivity browse(int type) {
        // The type extra picks the category; type 1 is the one whose tabs are checked above.
        return start(ProductBrowserActivity.class, intent(ProductBrowserActivity.class).putExtra("type", type));
    }

    /** The search screen opened with this text, as the shop's search boxes open it. */
    private static SearchActivity search(String text) {
        return start(SearchActivity.class, intent(SearchActivity.class).putExtra("search_text", text));
    }

    /** The goods list of a category tab, once the tab's fragment has its view. */
    private static ListView tabList(ProductBrowserActivity browser, int position) {
        ViewPager pager = browser.findViewById(R.id.product_browser_tab_pager);
        // The pager's adapter and the fragment's view are created after the screen starts, so both
        // are awaited before the list is looked up.
        waitFor(() -> {
            Fragment f = pager.getAdapter() == null ? null : ((ProductTabAdapter) pager.getAdapter()).getFrgment(position);
            return f != null && f.getView() != null;
        });
        return list(((ProductTabAdapter) pager.getAdapter()).getFrgment(position).getView(), R.id.product_list);
    }

    /** The detail screen as the goods lists open it (an int goods_id), once the seller has loaded too. */
    private static ProductDetailActivity detail(int goodsId) {
        ProductDetailActivity detail = start(ProductDetailActivity.class, intent(ProductDetailActivity.class).putExtra("goods_id", goodsId));
        // The seller's phone arrives in a separate answer; waiting for it means the screen has
        // both answers before a test reads it.
        waitFor(() -> text(detail, R.id.tv_seller_phone).length() > 0);
        return detail;
    }

    private static Dialog countDialog(ProductDetailActivity detail) {
        // Clicking the count opens the quantity dialog, which is then the latest dialog shown.
        click(detail, R.id.tv_product_buy_count);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
