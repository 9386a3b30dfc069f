/*
 * Robolectric tests of the buyer's purchase path against the stub server: cart, order
 * confirmation, payment, the order lists, order detail and the credit order tabs. Most tests sign
 * in the seeded buyer and walk the screens by starting the intent each screen queued. They then
 * check what is shown and, through Peek, what the server's store now holds; Peek and seller() also
 * change that store to set up a case. The helper flows build on each other: openCart feeds
 * confirmSeller1, which feeds payNewOrder, while orderCartGoods and ordersFromUserTab serve the
 * list tests.
 */
package com.almezo.anz.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.anz.android.activity.CartActivity;
import com.almezo.anz.android.activity.MainActivity;
import com.almezo.anz.android.activity.MyCreditActivity;
import com.almezo.anz.android.activity.OrderActivity;
import com.almezo.anz.android.activity.OrderConfirmActivity;
import com.almezo.anz.android.activity.OrderDeatilActivity;
import com.almezo.anz.android.activity.PayActivity;
import com.almezo.anz.android.activity.PayResultActivity;
import com.almezo.anz.android.activity.ProductDetailActivity;
import com.almezo.anz.android.activity.ShippingAddressActivity;
import com.almezo.anz.android.fragment.CreditAlreadFragment;
import com.almezo.anz.android.fragment.CreditBorrowFragment;
import com.almezo.anz.android.model.CreditEntity;
import com.almezo.anz.android.model.GoodsSku;
import com.almezo.anz.android.model.OrderEntity;
import com.almezo.anz.android.widget.UserOrderItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Peek;
import stubserver.Store;
import stubserver.StubServer;

/** Cart, order confirmation, payment, orders, order detail and credit orders. */
public class OrderTest extends BuyerScreenTest {
    /**
     * Seller and goods names exactly as the seed shows them; the tests find rows by this text.
     */
    static final String SELLER1 = "惠农农资经营部", SELLER2 = "丰收农业服务站", SELLER3 = "绿源农资连锁店";
    /**
     * NPK and PESTICIDE are SELLER1's goods and TOMATO is SELLER2's in the seed cart; OFF_SALE is
     * the cart goods shown as off sale.
     */
    static final String NPK = "硫酸钾型复合肥15-15-15", PESTICIDE = "10%吡虫啉可湿性粉剂", OFF_SALE = "螯合硼锌微肥",
            TOMATO = "大红番茄种子";
    /** The seed buyer's order numbers, oldest first. */
    static final long N1 = 20240428100001L, N2 = 20240508100002L, N3 = 20240510100003L, N4 = 20240512100004L,
            N5 = 20240515100005L, N6 = 20240518100006L, N7 = 20240520100007L, N8 = 20240522100008L;

    /**
     * Signs in the seeded buyer, opens the cart and waits until the TOMATO text shows, which marks
     * the cart list as loaded; the seed cart holds four items.
     */
    private CartActivity openCart() {
        Activity main = signInBuyer(PHONE);
        CartActivity cart = open(main, CartActivity.class, null);
        waitFor(() -> textView(root(cart), TOMATO) != null);
        return cart;
    }

    private static void tapIn(View row, int id) {
        tap(row.findViewById(id));
    }

    /**
     * Reads an item's count from the server's cart, not from the screen. It returns -1 when no
     * item has that cart id, as after a delete.
     */
    private static int serverCount(long cartId) {
        for (Store.CartItem c : Peek.cart(PHONE)) {
            if (c.cart_id == cartId) {
                return c.count;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- cart

    @Test
    public void cartChecksOutOneSellersSelectedGoods() {
        CartActivity cart = openCart();
        // Checking SELLER1's box selects both of its goods. NPK ×2 at 158.00 and PESTICIDE ×5 at
        // 36.00 give count 7 and total 316.00 + 180.00 = 496.00.
        tapIn(row(root(cart), SELLER1), R.id.item_cb_cart_checkall);
        assertEquals("7", text(root(cart), R.id.tv_count));
        assertEquals("496.00", text(root(cart), R.id.tv_total));

        click(cart, R.id.btn_checkout);
        Intent next = nextStarted(cart);
        assertEquals(OrderConfirmActivity.class.getName(), next.getComponent().getClassName());
        // The confirmation screen gets the seller id, the two selected SKUs, and the shown total
        // and count as strings.
        assertEquals(1, next.getIntExtra("seller_id", -1));
        assertEquals(2, ((ArrayList<?>) next.getSerializableExtra("skus")).size());
        assertEquals("496.00", next.getStringExtra("total"));
        assertEquals("7", next.getStringExtra("count"));
    }

    @Test
    public void cartSelectionSkipsGoodsOffSaleAndCheckoutNeedsOneSeller() {
        CartActivity cart = openCart();
        CheckBox offSale = row(root(cart), OFF_SALE).findViewById(R.id.item_cb_cart);
        // The off-sale row shows its out marker, and its box stays unchecked when tapped, so the
        // selection stays at zero.
        assertEquals(View.VISIBLE, row(root(cart), OFF_SALE).findViewById(R.id.item_iv_out).getVisibility());
        tap(offSale);
        assertFalse(offSale.isChecked());
        assertEquals("0", text(root(cart), R.id.tv_count));

        click(cart, R.id.btn_checkout);
        assertEquals("请选择要购买的商品", ShadowToast.getTextOfLatestToast());

        tapIn(row(root(cart), TOMATO), R.id.item_cb_cart);
        tapIn(row(root(cart), NPK), R.id.item_cb_cart);
        // TOMATO ×3 and NPK ×2 give count 5 and 45.00 + 316.00 = 361.00. Because they come from
        // two sellers, checkout is refused and no screen starts.
        assertEquals("5", text(root(cart), R.id.tv_count));
        assertEquals("361.00", text(root(cart), R.id.tv_total));
        click(cart, R.id.btn_checkout);
        assertEquals("一次只能购买一家经销商的商品", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());

        tapIn(row(root(cart), TOMATO), R.id.item_cb_cart);
        // Unchecking TOMATO leaves NPK ×2: count 2, total 316.00.
        assertEquals("2", text(root(cart), R.id.tv_count));
        assertEquals("316.00", text(root(cart), R.id.tv_total));
    }

    @Test
    public void cartCountButtonsAndDialogChangeTheServersCount() {
        CartActivity cart = openCart();
        tapIn(row(root(cart), NPK), R.id.item_cb_cart);
        // The server count and the shown total change only after the request is answered, so both
        // are awaited: 3 × 158.00 = 474.00.
        tapIn(row(root(cart), NPK), R.id.item_btn_plus);
        waitFor(() -> serverCount(1) == 3);
        waitFor(() -> "474.00".equals(text(root(cart), R.id.tv_total)));
        assertEquals("3", text(row(root(cart), NPK), R.id.item_tv_count));
        tapIn(row(root(cart), NPK), R.id.item_btn_reduce);
        waitFor(() -> serverCount(1) == 2);

        // Tapping the count opens a dialog for typing a count. An empty input is refused with a
        // toast, and the same input then takes 10, giving 10 × 158.00 = 1580.00.
        tapIn(row(root(cart), NPK), R.id.item_tv_count);
        EditText input = dialog().findViewById(R.id.tv_dialog_buy_count);
        input.setText("");
        tapDialogButton("确定");
        assertEquals("请输入正确的购买数量", ShadowToast.getTextOfLatestToast());
        input.setText("10");
        tapDialogButton("确定");
        waitFor(() -> serverCount(1) == 10);
        waitFor(() -> "1580.00".equals(text(root(cart), R.id.tv_total)));

        tapIn(row(root(cart), NPK), R.id.item_tv_count);
        ((EditText) dialog().findViewById(R.id.tv_dialog_buy_count)).setText("900");
        ShadowToast.reset();
        tapDialogButton("确定");
        // 900 is above the stock of 800, so the server's refusal is shown and the server count
        // stays 10.
        assertEquals("库存不足，最多可购买800件", toast());
        assertEquals(10, serverCount(1));
    }

    @Test
    public void cartDeleteAsksFirstThenRemovesTheItem() {
        CartActivity cart = openCart();
        tapIn(row(root(cart), PESTICIDE), R.id.item_btn_delete);
        // Delete asks first; cancelling leaves all four server cart items.
        assertEquals("在购物车中删除该商品？", text(dialog().getWindow().getDecorView(), R.id.dialog_tv_content));
        tapDialogButton("取消");
        assertEquals(4, Peek.cart(PHONE).size());

        tapIn(row(root(cart), PESTICIDE), R.id.item_btn_delete);
        tapDialogButton("删除");
        assertEquals("删除成功", toast());
        waitFor(() -> textView(root(cart), PESTICIDE) == null);
        // Deleting PESTICIDE removes cart id 2 from the server, which leaves three items.
        assertEquals(3, Peek.cart(PHONE).size());
        assertEquals(-1, serverCount(2));
        for (String left : Arrays.asList(NPK, OFF_SALE, TOMATO)) { // the last one leaves the empty cart's message
            tapIn(row(root(cart), left), R.id.item_btn_delete);
            tapDialogButton("删除");
            waitFor(() -> textView(root(cart), left) == null);
        }
        assertTrue(textView(root(cart), "购物车还是空的，去商城逛逛吧") != null);
    }

    @Test
    public void cartPullReloadsWhatTheServerHolds() {
        CartActivity cart = openCart();
        assertEquals(View.INVISIBLE, row(root(cart), TOMATO).findViewById(R.id.item_iv_out).getVisibility());
        Peek.skuStatus(1801, 0); // the seller takes the seed off sale
        // The pull reloads the cart from the server, so the out marker follows the changed SKU
        // status. Checking SELLER2 then selects nothing, because the off-sale TOMATO is skipped.
        pull((PullToRefreshListView) cart.findViewById(R.id.cart_list));
        waitFor(() -> row(root(cart), TOMATO).findViewById(R.id.item_iv_out).getVisibility() == View.VISIBLE);
        tapIn(row(root(cart), SELLER2), R.id.item_cb_cart_checkall);
        assertEquals("0", text(root(cart), R.id.tv_count));
    }

    /** Adds a goods (its first size) to the cart from its detail screen. */
    private static void addToCart(Activity from, long goodsId) {
        // The detail screen is started from an intent with the goods_id extra. The wait on the
        // seller phone makes the add happen after the goods has loaded.
        ProductDetailActivity detail = start(ProductDetailActivity.class,
                new Intent(from, ProductDetailActivity.class).putExtra("goods_id", goodsId));
        waitFor(() -> text(root(detail), R.id.tv_seller_phone).length() > 0);
        ShadowToast.reset();
        click(detail, R.id.btn_add_cart);
        assertEquals("已加入购物车", toast());
    }

    @Test
    public void cartCheckAllBoxShowsTheSellerOfItsRow() {
        // Rows are reused as the list scrolls, so the check-all state must follow the seller shown
        // in a row rather than the row view. SELLER3 is checked, SELLER2 moved into the same view
        // must show unchecked, and SELLER3 must be checked again after scrolling back.
        Activity main = signInBuyer(PHONE);
        addToCart(main, 2); // seller 1's row grows taller than the screen
        addToCart(main, 8); // seller 3 comes first
        CartActivity cart = open(main, CartActivity.class, null);
        waitFor(() -> textView(root(cart), SELLER3) != null);
        tapIn(row(root(cart), SELLER3), R.id.item_cb_cart_checkall);
        ListView sellers = cart.findViewById(android.R.id.list);
        sellers.scrollListBy(300); // a list moves by less than its height at a time
        sellers.scrollListBy(300); // seller 2 takes the row that seller 3 left
        // idle lets the scrolled rows be bound before their boxes are read.
        idle();
        assertFalse(((CheckBox) row(root(cart), SELLER2).findViewById(R.id.item_cb_cart_checkall)).isChecked());
        sellers.scrollListBy(-300);
        sellers.scrollListBy(-300);
        idle();
        assertTrue(((CheckBox) row(root(cart), SELLER3).findViewById(R.id.item_cb_cart_checkall)).isChecked());
    }

    @Test
    public void cartReduceThatFailsKeepsTheCount() {
        CartActivity cart = openCart();
        // The first reduce takes NPK from 2 to 1. The second, with the server stopped, fails, and
        // the row's count and the total once checked stay at one: 158.00.
        tapIn(row(root(cart), NPK), R.id.item_btn_reduce);
        waitFor(() -> "1".equals(text(row(root(cart), NPK), R.id.item_tv_count)));
        StubServer.stop(); // the network fails
        ShadowToast.reset();
        tapIn(row(root(cart), NPK), R.id.item_btn_reduce);
        toast();
        tapIn(row(root(cart), NPK), R.id.item_cb_cart);
        assertEquals("1", text(row(root(cart), NPK), R.id.item_tv_count));
        assertEquals("158.00", text(root(cart), R.id.tv_total));
    }

    // ---------------------------------------------------------------- order confirmation

    /** Checks out seller 1's goods (硫酸钾 ×2 and 吡虫啉 ×5, 496.00) from the cart. */
    private OrderConfirmActivity confirmSeller1() {
        CartActivity cart = openCart();
        tapIn(row(root(cart), SELLER1), R.id.item_cb_cart_checkall);
        click(cart, R.id.btn_checkout);
        OrderConfirmActivity confirm = start(nextStarted(cart));
        // The seller name and the default contact arrive after the screen opens, so both are
        // awaited before callers read them.
        waitFor(() -> "惠农农资".equals(text(root(confirm), R.id.tv_seller_name)));
        waitFor(() -> text(root(confirm), R.id.tv_contract).length() > 0);
        return confirm;
    }

    @Test
    public void confirmShowsDefaultAddressAndSellerThenCreatesTheOrder() {
        OrderConfirmActivity confirm = confirmSeller1();
        // The default address and the seller's phone come from the server; the total and count are
        // the ones passed from the cart.
        assertEquals("张明远 13800138000", text(root(confirm), R.id.tv_contract));
        assertEquals("山东省 济南市 历城区 王舍人街道 幸福柳路18号明远农资店", text(root(confirm), R.id.tv_address));
        assertEquals("13905310001", text(root(confirm), R.id.tv_seller_phone));
        assertEquals("496.00", text(root(confirm), R.id.tv_total));
        assertEquals("7", text(root(confirm), R.id.tv_count));
        assertTrue(textView(root(confirm), PESTICIDE) != null && textView(root(confirm), NPK) != null);

        click(confirm, R.id.btn_pay);
        Intent pay = nextStarted(confirm);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The newest order comes first in the store's list; the payment intent must carry its
        // number, id, seller, total and seller name.
        Store.Order order = Peek.orders(PHONE).get(0);
        assertEquals(String.valueOf(order.order_num), pay.getStringExtra("order_num"));
        assertEquals(order.order_id, pay.getLongExtra("order_id", -1));
        assertEquals(1L, pay.getLongExtra("seller_id", -1));
        assertEquals("496.00", pay.getStringExtra("total"));
        assertEquals("惠农农资", pay.getStringExtra("seller_name"));
        assertEquals(2, order.items.size());
        // The store records the default address 1 and status 1, and takes the two ordered items
        // out of the cart, which leaves 2 of 4.
        assertEquals(Long.valueOf(1), order.address_id);
        assertEquals(1, order.order_status);
        assertEquals(2, Peek.cart(PHONE).size());
    }

    @Test
    public void confirmTakesTheAddressPickedOnTheAddressScreen() {
        OrderConfirmActivity confirm = confirmSeller1();
        click(confirm, R.id.layout_address);
        Intent pick = nextStarted(confirm);
        assertEquals(ShippingAddressActivity.class.getName(), pick.getComponent().getClassName());
        // get_addr opens the address screen for picking: a row tap finishes it with RESULT_OK.
        assertTrue(pick.getBooleanExtra("get_addr", false));
        ShippingAddressActivity picker = start(pick);
        waitFor(() -> textView(root(picker), "李秀兰") != null);
        tapRow(root(picker), "李秀兰");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not pass the picker's result back by itself, so it is delivered to the
        // confirmation with the picker's result intent.
        shadowOf(confirm).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("李秀兰 13605310088", text(root(confirm), R.id.tv_contract));

        click(confirm, R.id.btn_pay);
        nextStarted(confirm);
        // The order is created with the picked address, id 2.
        assertEquals(Long.valueOf(2), Peek.orders(PHONE).get(0).address_id);
    }

    @Test
    public void confirmWithoutAnAddressIsRefused() {
        Activity main = signInBuyer("13700137000"); // bound to seller 2, no address yet
        // The extras are built directly for seller 2, with no SKUs and a zero total.
        Bundle extras = new Bundle();
        extras.putInt("seller_id", 2);
        extras.putSerializable("skus", new ArrayList<GoodsSku>());
        extras.putString("total", "0.00");
        extras.putString("count", "0");
        OrderConfirmActivity confirm = open(main, OrderConfirmActivity.class, extras);
        waitFor(() -> "丰收农服".equals(text(root(confirm), R.id.tv_seller_name)));
        // The log mark limits the check to what the pay button sent, none of which may reach
        // /buyer/order.
        int mark = server.log().size();
        click(confirm, R.id.btn_pay);
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertFalse(server.log().subList(mark, server.log().size()).stream().anyMatch(l -> l.contains("/buyer/order")));
    }

    /** Waits until the server has answered a request whose log line starts so, and lets the screen take the answer. */
    private void afterAnswer(String start) throws InterruptedException {
        waitFor(() -> server.log().stream().anyMatch(l -> l.startsWith(start)));
        Thread.sleep(300); // Volley reads the answer on its own thread before it posts it
        idle();
    }

    @Test
    public void confirmStaysOpenWhenTheSessionHasExpired() throws Exception {
        Activity main = signInBuyer(PHONE);
        StubServer.reset(); // the seller look-up then answers without the seller
        Bundle extras = new Bundle();
        extras.putInt("seller_id", 1);
        extras.putSerializable("skus", new ArrayList<GoodsSku>());
        OrderConfirmActivity confirm = open(main, OrderConfirmActivity.class, extras);
        // Once the seller look-up's answer has been handled, the name stays empty and the screen
        // does not close.
        afterAnswer("HTTP GET /api/v2.0.1/buyer/cart/sellerInfo");
        assertEquals("", text(root(confirm), R.id.tv_seller_name));
        assertFalse(confirm.isFinishing());
    }

    // ---------------------------------------------------------------- payment

    /** Submits seller 1's goods from the confirmation and returns the payment screen, loaded. */
    private PayActivity payNewOrder() {
        OrderConfirmActivity confirm = confirmSeller1();
        click(confirm, R.id.btn_pay);
        PayActivity pay = start(nextStarted(confirm));
        // The payment methods have loaded once the bank transfer row shows.
        waitFor(() -> textView(root(pay), "银行转账") != null);
        return pay;
    }

    @Test
    public void payByBankTransferRecordsTheChoiceAndShowsTheResult() {
        PayActivity pay = payNewOrder();
        assertEquals("496.00元", text(root(pay), R.id.tv_total));
        assertNull(textView(root(pay), " 元")); // the unit is shown once
        tapRow(root(pay), "银行转账");
        // Picking the second account of bank transfer stores pay_type 1, bank_id 2 and pay_status
        // 1 on the order.
        tapRow(root(pay), "城市信用合作社王舍人分社");
        click(pay, R.id.btn_pay_confirm);
        Intent result = nextStarted(pay);
        assertEquals(PayResultActivity.class.getName(), result.getComponent().getClassName());
        Store.Order order = Peek.orders(PHONE).get(0);
        assertEquals(1, order.pay_type);
        assertEquals(Integer.valueOf(2), order.bank_id);
        assertEquals(1, order.pay_status);

        // The result screen repeats the order number, seller, total with unit, and method.
        PayResultActivity done = start(result);
        assertEquals(String.valueOf(order.order_num), text(root(done), R.id.tv_order_num));
        assertEquals("惠农农资", text(root(done), R.id.tv_order_seller));
        assertEquals("496.00元", text(root(done), R.id.tv_order_total));
        assertEquals("银行转账", text(root(done), R.id.tv_order_payment));
    }

    @Test
    public void payRefusesNoChoiceOnlinePaymentAndNoBank() {
        PayActivity pay = payNewOrder();
        // Three refusals in turn: no method chosen, online payment (which also disables the
        // button), and bank transfer without a bank. The order keeps pay_type 0 throughout.
        click(pay, R.id.btn_pay_confirm);
        assertEquals("请选择付款方式", ShadowToast.getTextOfLatestToast());
        tapRow(root(pay), "在线支付");
        assertEquals("请选择其他支付方式", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.findViewById(R.id.btn_pay_confirm).isEnabled());
        tapRow(root(pay), "银行转账");
        assertTrue(pay.findViewById(R.id.btn_pay_confirm).isEnabled());
        click(pay, R.id.btn_pay_confirm);
        assertEquals("请选择转账银行", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals(0, Peek.orders(PHONE).get(0).pay_type);
    }

    @Test
    public void payCashOnDeliverySendsTheOrderToShipping() {
        PayActivity pay = payNewOrder();
        // Cash on delivery stores pay_type 2 and moves the order to status 2 at once.
        tapRow(root(pay), "货到付款");
        click(pay, R.id.btn_pay_confirm);
        assertEquals(PayResultActivity.class.getName(), nextStarted(pay).getComponent().getClassName());
        Store.Order order = Peek.orders(PHONE).get(0);
        assertEquals(2, order.pay_type);
        assertEquals(2, order.order_status);
    }

    @Test
    public void payLeavesOutBankTransferWhenTheSellerHasNoAccount() {
        // The extras name seller 3 directly. Seller 3 has no bank account in the seed, so only
        // other methods are listed.
        Activity main = signInBuyer(PHONE);
        Bundle extras = new Bundle();
        extras.putString("order_num", "1");
        extras.putLong("order_id", 1);
        extras.putLong("seller_id", 3);
        extras.putString("total", "10.0");
        extras.putString("seller_name", "绿源农资");
        PayActivity pay = open(main, PayActivity.class, extras);
        waitFor(() -> textView(root(pay), "货到付款") != null);
        assertNull(textView(root(pay), "银行转账"));
    }

    @Test
    public void payResultLinksToTheDetailTheShopAndTheOrders() {
        CartActivity cart = openCart();
        tapIn(row(root(cart), SELLER1), R.id.item_cb_cart_checkall);
        click(cart, R.id.btn_checkout);
        OrderConfirmActivity confirm = start(nextStarted(cart));
        waitFor(() -> text(root(confirm), R.id.tv_contract).length() > 0);
        click(confirm, R.id.btn_pay);
        PayActivity pay = start(nextStarted(confirm));
        waitFor(() -> textView(root(pay), "货到付款") != null);
        tapRow(root(pay), "货到付款");
        click(pay, R.id.btn_pay_confirm);
        PayResultActivity done = start(nextStarted(pay));
        long orderId = Peek.orders(PHONE).get(0).order_id;

        // The detail link passes the order id and fromPay and keeps the result screen open.
        click(done, R.id.btn_order_detail);
        Intent detail = shadowOf(done).getNextStartedActivity();
        assertEquals(OrderDeatilActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(orderId, detail.getLongExtra("id", -1));
        assertTrue(detail.getBooleanExtra("fromPay", false));
        assertFalse(done.isFinishing());

        // Going to the shop opens the main screen with action.shop and FLAG_ACTIVITY_CLEAR_TOP,
        // and the result screen finishes.
        click(done, R.id.btn_go_shop);
        Intent shop = shadowOf(done).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("action.shop", shop.getAction());
        assertTrue((shop.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(done.isFinishing());

        // A copy of the intent starts a second result screen because the first is finishing. Its
        // back button opens all orders (query type -1), and by then every screen of the purchase
        // chain is finishing.
        PayResultActivity again = start(new Intent(done.getIntent()));
        click(again, R.id.top_btn_left);
        Intent orders = shadowOf(again).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(-1, orders.getIntExtra(OrderActivity.KEY_ORDER_QUERY_TYPE, 0));
        assertTrue(again.isFinishing() && pay.isFinishing() && confirm.isFinishing() && cart.isFinishing());
    }

    @Test
    public void payWantsABankOfTheMethodChosenLast() {
        Store.Pay remit = new Store.Pay(); // seller 1 also takes remittances, to one of its accounts
        remit.pay_id = 5;
        remit.pay_name = "银行汇款";
        // The new method takes the second account of seller 1's first method and is inserted as
        // the second method in the list.
        remit.banks.add(Peek.seller(1).pays.get(0).banks.get(1));
        Peek.seller(1).pays.add(1, remit);
        PayActivity pay = payNewOrder();
        tapRow(root(pay), "银行转账");
        tapRow(root(pay), "农村商业银行历城支行");
        rowAt(pay.findViewById(R.id.lv_payment), 3); // below the two banks
        // After a bank is picked under bank transfer, choosing remittance leaves no bank chosen
        // for the method chosen last, so confirm is refused.
        tapRow(root(pay), "银行汇款");
        ShadowToast.reset();
        click(pay, R.id.btn_pay_confirm);
        assertEquals("请选择转账银行", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- orders

    private static List<Long> orderNums(Activity activity) {
        // Order list items are orders, and credit list items wrap an order; both yield the order's
        // number.
        List<Long> nums = new ArrayList<>();
        for (Object o : items(activity)) {
            OrderEntity order = o instanceof CreditEntity ? ((CreditEntity) o).getOrder() : (OrderEntity) o;
            nums.add(order.getOrder_info().getOrder_num());
        }
        return nums;
    }

    /** The shown row of the order with this number. */
    /** The seed buyer's unpaid orders (N7 and N8), opened as the user tab opens them. */
    private static ActivityController<OrderActivity> unpaidOrders() {
        // Query type 1 is the unpaid filter. setup runs the activity up to resumed, and the
        // controller is returned so tests can restart it to reload.
        Activity main = signInBuyer(PHONE);
        ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class,
                new Intent(main, OrderActivity.class).putExtra(OrderActivity.KEY_ORDER_QUERY_TYPE, 1)).setup();
        waitFor(() -> orderNums(controller.get()).size() == 2);
        return controller;
    }

    private static View orderRow(Activity activity, long num) {
        // The order's index among the adapter items is used as its row position, so an order not
        // listed fails with its number.
        int index = orderNums(activity).indexOf(num);
        assertTrue("order " + num + " not listed", index >= 0);
        return rowAt((ListView) activity.findViewById(android.R.id.list), index);
    }

    /** Opens an order list from the user tab's entry (unpaid, unreceived, cancelled or all). */
    private static OrderActivity ordersFromUserTab(Activity main, int entry) {
        // The fourth bottom tab is the user tab, whose entries start an OrderActivity; the wait
        // ends once its first page has arrived.
        tap(main.findViewById(R.id.layout_botttom_fouth));
        click(main, entry);
        OrderActivity orders = start(nextStarted(main));
        waitFor(() -> !orderNums(orders).isEmpty());
        return orders;
    }

    @Test
    public void ordersOfEachUserTabEntryAndARowOpensTheDetail() {
        Activity main = signInBuyer(PHONE);
        OrderActivity unpaid = ordersFromUserTab(main, R.id.user_order_unpaid);
        assertEquals("待付款", text(root(unpaid), R.id.top_title));
        // Lists are newest first: unpaid N8, N7; to receive N6, N5, N4; cancelled N3; all eight
        // orders in the all list.
        assertEquals(Arrays.asList(N8, N7), orderNums(unpaid));
        assertEquals(Arrays.asList(N6, N5, N4), orderNums(ordersFromUserTab(main, R.id.user_order_unreceive)));
        assertEquals(Arrays.asList(N3), orderNums(ordersFromUserTab(main, R.id.user_order_cancel)));
        OrderActivity all = ordersFromUserTab(main, R.id.user_order_all);
        assertEquals(Arrays.asList(N8, N7, N6, N5, N4, N3, N2, N1), orderNums(all));
        assertEquals("全部订单", text(root(all), R.id.top_title));

        // The row is found by its total text; 261.0 is N8's total.
        tapRow(root(unpaid), "261.0");
        Intent detail = nextStarted(unpaid);
        assertEquals(OrderDeatilActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(Peek.order(N8).order_id, detail.getLongExtra("id", -1));
    }

    @Test
    public void ordersRowButtonsFollowTheStatus() {
        Activity main = signInBuyer(PHONE);
        OrderActivity all = ordersFromUserTab(main, R.id.user_order_all);
        int[] buttons = {R.id.order_list_item_cancel, R.id.order_list_item_go_pay, R.id.order_list_item_payed,
                R.id.order_list_item_ship, R.id.order_list_item_buy_again, R.id.order_list_item_msg};
        // One digit per button, in the order cancel, go_pay, payed, ship, buy_again, msg. N8 can
        // cancel or pay, N7 can cancel and shows a message, N6 shows a message only, N5 and N4 can
        // confirm receipt, and N3 and N2 can buy again.
        String[] expected = {"110000", "100001", "000001", "000100", "000100", "000010", "000010"};
        long[] nums = {N8, N7, N6, N5, N4, N3, N2};
        for (int i = 0; i < nums.length; i++) {
            View row = orderRow(all, nums[i]);
            StringBuilder shown = new StringBuilder();
            for (int id : buttons) {
                shown.append(row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
            }
            assertEquals("order " + nums[i], expected[i], shown.toString());
        }
        // The message text tells waiting for the seller's confirmation (N7) apart from waiting to
        // ship (N6).
        assertEquals("等待卖家确认", text(orderRow(all, N7), R.id.order_list_item_msg));
        assertEquals("待发货", text(orderRow(all, N6), R.id.order_list_item_msg));
        assertEquals("发货备注：送货师傅电话13905310011", text(orderRow(all, N5), R.id.order_list_item_remark));
        // N4 is a credit order and shows the credit marker.
        assertEquals(View.VISIBLE, orderRow(all, N4).findViewById(R.id.order_list_item_pay_credit).getVisibility());
    }

    @Test
    public void ordersCancelAfterAskingAndConfirmReceipt() {
        Activity main = signInBuyer(PHONE);
        OrderActivity unpaid = ordersFromUserTab(main, R.id.user_order_unpaid);
        tap(orderRow(unpaid, N8).findViewById(R.id.order_list_item_cancel));
        // The cancel asks first. Answering cancel leaves N8 at status 1; confirming sets it to 0,
        // and the reloaded list keeps only N7.
        assertEquals("确定取消该订单吗？", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        tapDialogButton("取消");
        assertEquals(1, Peek.order(N8).order_status);
        tap(orderRow(unpaid, N8).findViewById(R.id.order_list_item_cancel));
        tapDialogButton("确定");
        waitFor(() -> orderNums(unpaid).equals(Arrays.asList(N7)));
        assertEquals(0, Peek.order(N8).order_status);

        OrderActivity unreceived = ordersFromUserTab(main, R.id.user_order_unreceive);
        // Confirming receipt of N5 sets order_status 4 and pay_status 3 and drops it from the
        // to-receive list.
        tap(orderRow(unreceived, N5).findViewById(R.id.order_list_item_ship));
        waitFor(() -> orderNums(unreceived).equals(Arrays.asList(N6, N4)));
        assertEquals(4, Peek.order(N5).order_status);
        assertEquals(3, Peek.order(N5).pay_status);

        // A new main screen's badges follow: unpaid goes from 2 to 1, to receive from 3 to 2.
        MainActivity again = open(main, MainActivity.class, null);
        UserOrderItem unpaidCount = again.findViewById(R.id.user_order_unpaid);
        UserOrderItem unreceivedCount = again.findViewById(R.id.user_order_unreceive);
        waitFor(() -> unpaidCount.getNumber() == 1 && unreceivedCount.getNumber() == 2);
    }

    @Test
    public void ordersGoToPaymentThenReportTheTransfer() {
        ActivityController<OrderActivity> controller = unpaidOrders();
        OrderActivity unpaid = controller.get();
        tap(orderRow(unpaid, N8).findViewById(R.id.order_list_item_go_pay));
        Intent payIntent = nextStarted(unpaid);
        // The go-pay intent carries N8's number, seller 1 and its total as shown, 261.0.
        assertEquals(String.valueOf(N8), payIntent.getStringExtra("order_num"));
        assertEquals(1L, payIntent.getLongExtra("seller_id", -1));
        assertEquals("261.0", payIntent.getStringExtra("total"));
        PayActivity pay = start(payIntent);
        waitFor(() -> textView(root(pay), "银行转账") != null);
        tapRow(root(pay), "银行转账");
        tapRow(root(pay), "农村商业银行历城支行");
        click(pay, R.id.btn_pay_confirm);
        nextStarted(pay);

        // Stopping and restarting the list makes it reload, after which N8 offers the paid report.
        // Reporting sets pay_status 2 and keeps bank_id 1, the account picked on the payment
        // screen.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> orderRow(unpaid, N8).findViewById(R.id.order_list_item_payed).getVisibility() == View.VISIBLE);
        tap(orderRow(unpaid, N8).findViewById(R.id.order_list_item_payed));
        waitFor(() -> "等待卖家确认".equals(text(orderRow(unpaid, N8), R.id.order_list_item_msg)));
        assertEquals(2, Peek.order(N8).pay_status);
        assertEquals(Integer.valueOf(1), Peek.order(N8).bank_id);
    }

    @Test
    public void ordersBuyAgainFillsTheCartAndOpensIt() {
        Activity main = signInBuyer(PHONE);
        OrderActivity cancelled = ordersFromUserTab(main, R.id.user_order_cancel);
        tap(orderRow(cancelled, N3).findViewById(R.id.order_list_item_buy_again));
        // The cancelled order's goods go into the cart and the cart opens. The seed cart held four
        // items, so index 4 is the first one added: SKU 1301 ×2.
        assertEquals("已加入购物车", toast());
        assertEquals(CartActivity.class.getName(), nextStarted(cancelled).getComponent().getClassName());
        Store.CartItem added = Peek.cart(PHONE).get(4);
        assertEquals(1301, added.sku_id);
        assertEquals(2, added.count);
    }

    @Test
    public void ordersShowTheServersRefusal() throws Exception {
        Activity main = signInBuyer(PHONE);
        OrderActivity unpaid = ordersFromUserTab(main, R.id.user_order_unpaid);
        seller(N7, "confirm-payment"); // meanwhile the seller confirms the transfer
        tap(orderRow(unpaid, N7).findViewById(R.id.order_list_item_cancel));
        tapDialogButton("确定");
        // The server refuses because N7 has moved on, and its message is shown; the status stays
        // 2.
        assertEquals("该订单不能取消", toast());
        assertEquals(2, Peek.order(N7).order_status);
    }

    @Test
    public void ordersListEmptiesWhenTheReloadFindsNone() {
        ActivityController<OrderActivity> controller = unpaidOrders();
        OrderActivity unpaid = controller.get();
        for (long num : new long[]{N8, N7}) { // both are cancelled on the detail screen
            tapRow(orderRow(unpaid, num), num == N8 ? "261.0" : "168.0");
            OrderDeatilActivity detail = start(nextStarted(unpaid));
            waitFor(() -> detail.findViewById(R.id.order_detail_cancel).getVisibility() == View.VISIBLE);
            click(detail, R.id.order_detail_cancel);
            tapDialogButton("确定");
            waitFor(() -> Peek.order(num).order_status == 0);
        }
        // The restart reloads the list, which now comes back empty and shows the empty view.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> orderNums(unpaid).isEmpty());
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void ordersLoadTenAPage() {
        Activity main = signInBuyer(PHONE);
        // Three more orders (seller 1, seller 2, and seller 2 again after buying N3's goods once
        // more) give 8 + 3 = 11.
        orderCartGoods(main, SELLER1);
        orderCartGoods(main, SELLER2);
        OrderActivity cancelled = ordersFromUserTab(main, R.id.user_order_cancel);
        tap(orderRow(cancelled, N3).findViewById(R.id.order_list_item_buy_again));
        nextStarted(cancelled);
        orderCartGoods(main, SELLER2);
        assertEquals(11, Peek.orders(PHONE).size());

        // With 11 orders and pages of 10, the first load shows 10. Bringing N2, the 10th, into
        // view asks for the page starting at 10, which adds N1.
        int mark = server.log().size();
        OrderActivity all = ordersFromUserTab(main, R.id.user_order_all);
        assertEquals(10, orderNums(all).size());
        orderRow(all, N2); // the last row of the first page comes into view
        waitFor(() -> orderNums(all).size() == 11);
        assertEquals(N1, (long) orderNums(all).get(10));
        List<String> requests = new ArrayList<>();
        // Only the list GETs after the mark are kept, cut before the answer part of each log line;
        // exactly the two pages must have been asked for, in that order.
        for (String line : server.log().subList(mark, server.log().size())) {
            if (line.startsWith("HTTP GET /api/v2.0.1/buyer/order?")) {
                requests.add(line.substring(0, line.indexOf(" ->")));
            }
        }
        assertEquals(Arrays.asList("HTTP GET /api/v2.0.1/buyer/order?&page_start=0&page_step=10",
                "HTTP GET /api/v2.0.1/buyer/order?&page_start=10&page_step=10"), requests);
    }

    /** Orders the cart goods of one seller through the cart and the confirmation. */
    private static void orderCartGoods(Activity main, String sellerName) {
        // Goes through cart, checkout and confirmation; the wait on the contact line makes the pay
        // button use the loaded default address.
        CartActivity cart = open(main, CartActivity.class, null);
        waitFor(() -> textView(root(cart), sellerName) != null);
        tapIn(row(root(cart), sellerName), R.id.item_cb_cart_checkall);
        click(cart, R.id.btn_checkout);
        OrderConfirmActivity confirm = start(nextStarted(cart));
        waitFor(() -> text(root(confirm), R.id.tv_contract).length() > 0);
        click(confirm, R.id.btn_pay);
        nextStarted(confirm);
    }

    @Test
    public void ordersRowRefilledOffWifiShowsNoPictureOfTheOrderBefore() {
        OrderActivity unpaid = unpaidOrders().get();
        ImageView icon = orderRow(unpaid, N8).findViewById(R.id.list_order_goods_item_icon);
        // The wait ends once N8's picture has replaced the default icon.
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_default_icon);
        DefaultPreference.putBoolean(unpaid, "key_wifi_download_image", true); // and this is no Wi-Fi
        tap(orderRow(unpaid, N8).findViewById(R.id.order_list_item_cancel));
        tapDialogButton("确定");
        waitFor(() -> orderNums(unpaid).equals(Arrays.asList(N7))); // N7 now fills the row that N8 had
        ImageView shown = orderRow(unpaid, N7).findViewById(R.id.list_order_goods_item_icon);
        // The refilled row must show the default icon rather than keep N8's picture.
        assertEquals(R.drawable.ic_default_icon, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    // ---------------------------------------------------------------- order detail

    /** Opens the detail of an order as the order list does (extra "id"). */
    private static ActivityController<OrderDeatilActivity> detail(Activity from, long num, boolean fromPay) {
        // The controller is returned so tests can pause and resume it to reload; the wait ends
        // when the order number shows.
        Intent intent = new Intent(from, OrderDeatilActivity.class).putExtra("id", Peek.order(num).order_id);
        if (fromPay) {
            intent.putExtra("fromPay", true);
        }
        ActivityController<OrderDeatilActivity> controller = Robolectric.buildActivity(OrderDeatilActivity.class, intent).setup();
        waitFor(() -> String.valueOf(num).equals(text(root(controller.get()), R.id.order_detail_order_id_msg)));
        return controller;
    }

    private static int background(Activity activity, int id) {
        // Gives the drawable resource a view's background was made from, which tells the status
        // strip images apart.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void detailShowsGoodsAddressPaymentAndRemark() {
        Activity main = signInBuyer(PHONE);
        OrderDeatilActivity d = detail(main, N2, false).get();
        View r = root(d);
        // The bank name is awaited before anything is read, so the payment fields are filled when
        // they are checked.
        waitFor(() -> text(r, R.id.order_detail_pay_bank_name).length() > 0);
        assertEquals("惠农农资经营部", text(r, R.id.order_detail_seller_msg));
        assertEquals("已完成", text(r, R.id.order_detail_order_status_msg));
        assertEquals(2, ((ListView) d.findViewById(R.id.order_detail_product_list)).getAdapter().getCount());
        // A goods row shows the unit price times the count: 158.0 X 2.
        assertEquals("158.0 X 2", text(row(r, NPK), R.id.credit_list_item_total_price));
        assertTrue(textView(r, "50%多菌灵可湿性粉剂") != null);
        assertEquals("张明远", text(r, R.id.order_detail_address_name));
        assertEquals("13800138000", text(r, R.id.order_detail_address_phone));
        assertEquals("山东省济南市历城区王舍人街道幸福柳路18号明远农资店", text(r, R.id.order_detail_address_address));
        assertEquals("银行转账", text(r, R.id.order_detail_pay_type));
        assertEquals("农村商业银行历城支行", text(r, R.id.order_detail_pay_bank_name));
        assertEquals("6230 5100 2001 8765 431", text(r, R.id.order_detail_pay_account));
        assertEquals("济南惠农农资经营部", text(r, R.id.order_detail_pay_name));
        assertEquals("济南市历城区工业北路96号", text(r, R.id.order_detail_pay_bank_address));
        assertEquals("发货备注：已发货，预计两天内送达", text(r, R.id.order_detail_remark));
        assertEquals("344.5", text(r, R.id.order_detail_total_price));
        // A finished order shows ic_status_finish1 on its last step and offers buy again; a goods
        // row opens its product by goods_id.
        assertEquals(R.drawable.ic_status_finish1, background(d, R.id.order_detail_order_pic_status_success));
        assertEquals(View.VISIBLE, d.findViewById(R.id.order_detail_buy_again).getVisibility());

        tapRow(r, NPK);
        Intent goods = nextStarted(d);
        assertEquals(1L, goods.getLongExtra("goods_id", -1));
    }

    @Test
    public void detailStatusStripMessagesAndPayType() {
        Activity main = signInBuyer(PHONE);
        OrderDeatilActivity unpaid = detail(main, N8, false).get();
        assertEquals("待付款", text(root(unpaid), R.id.order_detail_order_status_msg));
        // Steps reached use the drawable ending in 1, and steps not yet reached use the plain one.
        // Unpaid has order1 and plain pay, unfilled has pay1 and plain ship, shipped has pay1 on
        // ship, and cancelled has a plain order step.
        assertEquals(R.drawable.ic_status_order1, background(unpaid, R.id.order_detail_order_pic_status_order));
        assertEquals(R.drawable.ic_status_pay, background(unpaid, R.id.order_detail_order_pic_status_pay));
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.order_detail_go_pay).getVisibility());
        // An unpaid order hides the payment area and offers go-pay instead.
        assertEquals(View.GONE, unpaid.findViewById(R.id.order_detail_pay_area).getVisibility());

        OrderDeatilActivity waiting = detail(main, N7, false).get();
        assertEquals("等待卖家确认", text(root(waiting), R.id.order_detail_msg));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.order_detail_cancel).getVisibility());

        OrderDeatilActivity unfilled = detail(main, N6, false).get();
        assertEquals("待发货", text(root(unfilled), R.id.order_detail_order_status_msg));
        assertEquals(R.drawable.ic_status_pay1, background(unfilled, R.id.order_detail_order_pic_status_pay));
        assertEquals(R.drawable.ic_status_pay, background(unfilled, R.id.order_detail_order_pic_status_ship));
        waitFor(() -> "城市信用合作社王舍人分社".equals(text(root(unfilled), R.id.order_detail_pay_bank_name))); // the bank chosen

        OrderDeatilActivity shipped = detail(main, N4, false).get();
        assertEquals("待收货", text(root(shipped), R.id.order_detail_order_status_msg));
        assertEquals(R.drawable.ic_status_pay1, background(shipped, R.id.order_detail_order_pic_status_ship));
        assertEquals("赊账", text(root(shipped), R.id.order_detail_pay_type));
        // N4 is on credit, so the bank area is hidden and receipt can be confirmed.
        assertEquals(View.GONE, shipped.findViewById(R.id.order_detail_pay_bank_area).getVisibility());
        assertEquals(View.VISIBLE, shipped.findViewById(R.id.order_detail_ship).getVisibility());

        OrderDeatilActivity cancelled = detail(main, N3, false).get();
        assertEquals("已取消", text(root(cancelled), R.id.order_detail_order_status_msg));
        assertEquals(R.drawable.ic_status_order, background(cancelled, R.id.order_detail_order_pic_status_order));
        assertEquals(View.GONE, cancelled.findViewById(R.id.order_detail_remark).getVisibility());
    }

    @Test
    public void detailButtonsCancelPayReportAndConfirmReceipt() {
        Activity main = signInBuyer(PHONE);
        ActivityController<OrderDeatilActivity> c8 = detail(main, N8, false);
        click(c8.get(), R.id.order_detail_go_pay);
        Intent payIntent = nextStarted(c8.get());
        assertEquals(String.valueOf(N8), payIntent.getStringExtra("order_num"));
        assertEquals(Peek.order(N8).order_id, payIntent.getLongExtra("order_id", -1));
        PayActivity pay = start(payIntent);
        waitFor(() -> textView(root(pay), "银行转账") != null);
        tapRow(root(pay), "银行转账");
        tapRow(root(pay), "农村商业银行历城支行");
        click(pay, R.id.btn_pay_confirm);
        nextStarted(pay);
        // Pausing and resuming the detail reloads it; after the transfer, the paid report button
        // shows.
        c8.pause().resume();
        waitFor(() -> c8.get().findViewById(R.id.order_detail_payed).getVisibility() == View.VISIBLE);
        assertEquals("银行转账", text(root(c8.get()), R.id.order_detail_pay_type));
        click(c8.get(), R.id.order_detail_payed);
        waitFor(() -> Peek.order(N8).pay_status == 2);
        // the refresh after the report shows its own dialog; it has to end before the cancel's
        waitFor(() -> "等待卖家确认".equals(text(root(c8.get()), R.id.order_detail_msg)));

        // Once the refresh after the report has ended, N8 can be cancelled; another reload shows
        // it as cancelled.
        click(c8.get(), R.id.order_detail_cancel);
        tapDialogButton("确定");
        waitFor(() -> Peek.order(N8).order_status == 0);
        c8.pause().resume();
        waitFor(() -> "已取消".equals(text(root(c8.get()), R.id.order_detail_order_status_msg)));

        ActivityController<OrderDeatilActivity> c5 = detail(main, N5, false);
        // Confirming receipt of N5 sets status 4, which the reload shows as finished.
        click(c5.get(), R.id.order_detail_ship);
        waitFor(() -> Peek.order(N5).order_status == 4);
        c5.pause().resume();
        waitFor(() -> "已完成".equals(text(root(c5.get()), R.id.order_detail_order_status_msg)));
    }

    @Test
    public void detailBuyAgainOpensTheCart() {
        Activity main = signInBuyer(PHONE);
        OrderDeatilActivity d = detail(main, N2, false).get();
        click(d, R.id.order_detail_buy_again);
        assertEquals("已加入购物车", toast());
        assertEquals(CartActivity.class.getName(), nextStarted(d).getComponent().getClassName());
        assertEquals(4, serverCount(1)); // 2 in the cart already, 2 more from the order
    }

    @Test
    public void detailBackAfterPaymentGoesToTheOrdersAndAMissingIdCloses() {
        Activity main = signInBuyer(PHONE);
        // Opened with fromPay, the back button opens the order list and closes the detail; without
        // an id, the screen toasts and closes.
        OrderDeatilActivity d = detail(main, N8, true).get();
        click(d, R.id.top_btn_left);
        assertEquals(OrderActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertTrue(d.isFinishing());

        OrderDeatilActivity none = open(main, OrderDeatilActivity.class, null);
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void detailReloadsTheOrderOnceTheOperationIsDone() throws Exception {
        Activity main = signInBuyer(PHONE);
        OrderDeatilActivity d = detail(main, N5, false).get();
        int mark = server.log().size();
        // performClick returns true only when a click listener handled the tap.
        assertTrue(d.findViewById(R.id.order_detail_ship).performClick());
        Thread.sleep(500); // the screen takes no answer meanwhile: the main looper does not run
        assertFalse(server.log().subList(mark, server.log().size()).stream()
                .anyMatch(l -> l.startsWith("HTTP GET /api/v2.0.1/buyer/order/" + Peek.order(N5).order_id + "?")));
        // Once the main looper runs again, the answer is taken and the detail reloads to the
        // finished state, which offers buy again.
        waitFor(() -> "已完成".equals(text(root(d), R.id.order_detail_order_status_msg)));
        assertEquals(View.VISIBLE, d.findViewById(R.id.order_detail_buy_again).getVisibility());
    }

    @Test
    public void detailOfATransferToAClosedAccountStillLoads() throws Exception {
        Activity main = signInBuyer(PHONE);
        Peek.seller(1).pays.get(0).banks.remove(0); // the seller closed the account that N7 was paid to
        OrderDeatilActivity d = detail(main, N7, false).get();
        // Waiting for the bank look-up's answer lets its handling run; the pay type still shows
        // and the bank name stays empty.
        afterAnswer("HTTP GET /api/v2.0.1/buyer/order/pay");
        assertEquals("银行转账", text(root(d), R.id.order_detail_pay_type));
        assertEquals("", text(root(d), R.id.order_detail_pay_bank_name));
    }

    // ---------------------------------------------------------------- credit orders

    private static List<Long> creditNums(Fragment tab) {
        List<Long> nums = new ArrayList<>();
        ListView list = tab.getView().findViewById(android.R.id.list);
        // Starting after the header rows keeps header views out of the credit entries read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            nums.add(((CreditEntity) list.getAdapter().getItem(i)).getOrder().getOrder_info().getOrder_num());
        }
        return nums;
    }

    private static Fragment creditTab(MyCreditActivity credit, Class<?> type) {
        for (Fragment f : credit.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        // Naming the type in the failure shows which tab was not found.
        throw new AssertionError("no tab " + type);
    }

    private static String tabTitles(MyCreditActivity credit) {
        TabLayout tabs = credit.findViewById(R.id.my_credit_tab_layout);
        // Both titles are joined by a space, each carrying its count in full-width parentheses;
        // for example, one to repay and one repaid.
        return tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText();
    }

    @Test
    public void creditTabsCountAndListTheCreditOrders() {
        Activity main = signInBuyer(PHONE);
        tap(main.findViewById(R.id.layout_botttom_fouth));
        click(main, R.id.user_credit_area);
        // The log mark limits the checks to the two first-page requests: creditStatus 0 for the
        // borrow tab and 1 for the repaid tab.
        int mark = server.log().size();
        MyCreditActivity credit = start(nextStarted(main));
        waitFor(() -> "待还款（1） 已还款（1）".equals(tabTitles(credit)));
        Fragment borrow = creditTab(credit, CreditBorrowFragment.class);
        Fragment repaid = creditTab(credit, CreditAlreadFragment.class);
        waitFor(() -> creditNums(borrow).equals(Arrays.asList(N4)) && creditNums(repaid).equals(Arrays.asList(N1)));
        List<String> log = server.log().subList(mark, server.log().size());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("HTTP GET /api/v2.0.1/buyer/credit?creditStatus=0&page_start=0&page_step=10 ")));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("HTTP GET /api/v2.0.1/buyer/credit?creditStatus=1&page_start=0&page_step=10 ")));

        View row = rowAt((ListView) borrow.getView().findViewById(android.R.id.list), 0);
        // N4 is shipped on credit, so its row offers receipt and shows the shipping remark; a tap
        // on its total (590.0) opens its detail by order id.
        assertEquals(View.VISIBLE, row.findViewById(R.id.credit_list_item_ship).getVisibility());
        assertEquals("发货备注：已由物流专车发出", text(row, R.id.credit_list_item_remark));
        tapRow(row, "590.0");
        Intent detail = nextStarted(credit);
        assertEquals(OrderDeatilActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(Peek.order(N4).order_id, detail.getLongExtra("id", -1));

        // Confirming receipt sets N4 to status 4, after which the row offers buy again.
        tap(row.findViewById(R.id.credit_list_item_ship));
        waitFor(() -> rowAt((ListView) borrow.getView().findViewById(android.R.id.list), 0)
                .findViewById(R.id.credit_list_item_buy_again).getVisibility() == View.VISIBLE);
        assertEquals(4, Peek.order(N4).order_status);
    }

    @Test
    public void creditPaymentAddsACreditOrderAndTheCountsFollow() throws Exception {
        PayActivity pay = payNewOrder();
        tapRow(root(pay), "赊账");
        click(pay, R.id.btn_pay_confirm);
        nextStarted(pay);
        Store.Order order = Peek.orders(PHONE).get(0);
        // Credit stores pay_type 3 and status 2. The new order joins N4 in the borrow tab, newest
        // first, so that count reads 2.
        assertEquals(3, order.pay_type);
        assertEquals(2, order.order_status);

        ActivityController<MyCreditActivity> controller = Robolectric.buildActivity(MyCreditActivity.class,
                new Intent(pay, MyCreditActivity.class)).setup();
        MyCreditActivity credit = controller.get();
        waitFor(() -> "待还款（2） 已还款（1）".equals(tabTitles(credit)));
        Fragment borrow = creditTab(credit, CreditBorrowFragment.class);
        waitFor(() -> creditNums(borrow).equals(Arrays.asList(order.order_num, N4)));

        // After the seller marks N4 repaid, resuming the credit screen reloads the counts to 1 and
        // 2, and a new main screen's credit count reads 1.
        seller(N4, "repay");
        controller.pause().resume();
        waitFor(() -> "待还款（1） 已还款（2）".equals(tabTitles(credit)));
        MainActivity main = open(pay, MainActivity.class, null);
        waitFor(() -> "1".equals(text(root(main), R.id.user_credit_number)));
    }

    @Test
    public void creditBuyAgainTakesEverySizeOfAGoods() {
        Activity main = signInBuyer(PHONE);
        Fragment repaid = creditTab(open(main, MyCreditActivity.class, null), CreditAlreadFragment.class);
        waitFor(() -> creditNums(repaid).equals(Arrays.asList(N1))); // two sizes of one hoe
        tap(rowAt((ListView) repaid.getView().findViewById(android.R.id.list), 0).findViewById(R.id.credit_list_item_buy_again));
        assertEquals("已加入购物车", toast());
        List<Store.CartItem> added = Peek.cart(PHONE).subList(4, Peek.cart(PHONE).size());
        // N1 holds two SKUs of one goods, 2401 and 2402; both are appended after the four seeded
        // cart items.
        assertEquals(Arrays.asList(2401L, 2402L), Arrays.asList(added.get(0).sku_id, added.get(1).sku_id));
    }

    /** Eleven orders in a credit tab: its second page fails while the server is down, and comes at the end's next showing. */
    private void creditPageThatFailedComesLater(long num, Class<?> tab) throws Exception {
        // Ten copies put 11 orders in the tab. With pages of 10 that tab shows 10 and the other
        // tab shows 1, which is the 11 the wait below looks for.
        seller(num, "copies?count=10");
        Activity main = signInBuyer(PHONE);
        MyCreditActivity credit = open(main, MyCreditActivity.class, null);
        Fragment borrow = creditTab(credit, CreditBorrowFragment.class), repaid = creditTab(credit, CreditAlreadFragment.class);
        waitFor(() -> creditNums(borrow).size() + creditNums(repaid).size() == 11 && !tabTitles(credit).contains("（0）"));
        Fragment f = creditTab(credit, tab);
        ListView list = f.getView().findViewById(android.R.id.list);
        int port = server.port();
        StubServer.stop();
        ShadowToast.reset();
        // Showing row 9, the last of page one, asks for page two while the server is down; toast()
        // is called for the error.
        rowAt(list, 9);
        toast();
        server = StubServer.start(port); // a new server holds the seed: sign in and list the copies again
        signIn(PHONE, PASSWORD);
        seller(num, "copies?count=10");
        // Scrolling to row 0 and back to row 9 shows the end anew, which asks for page two again;
        // the tab then holds all 11.
        rowAt(list, 0);
        rowAt(list, 9);
        waitFor(() -> creditNums(f).size() == 11);
    }

    @Test
    public void creditBorrowTabLoadsAPageThatFailedOnce() throws Exception {
        // N4 is the seed's borrow tab order.
        creditPageThatFailedComesLater(N4, CreditBorrowFragment.class);
    }

    @Test
    public void creditRepaidTabLoadsAPageThatFailedOnce() throws Exception {
        // N1 is the seed's repaid tab order.
        creditPageThatFailedComesLater(N1, CreditAlreadFragment.class);
    }
}
