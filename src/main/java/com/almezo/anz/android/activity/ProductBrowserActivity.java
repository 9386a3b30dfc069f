/*
 * Shows the products of one top-level category as scrollable tabs, with a search box that suggests
 * past searches and a badge with the cart count. On create it binds the views, reads the category
 * id from the intent and loads saved search history from the local database into the autocomplete
 * adapter, then requests the category tree. The response builds one tab per sub-category behind a
 * prepended "all" tab. A search, whether picked from history or typed, opens the search screen,
 * and a typed term that is not yet stored is saved and added to the suggestions. The cart count is
 * fetched from the server on each resume and kept in the application object.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.AnzApplication;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.ProductTabAdapter;
import com.almezo.anz.android.api.ShopApi;
import com.almezo.anz.android.fragment.ProductBrowserFragment;
import com.almezo.anz.android.model.CategoryBean;
import com.almezo.anz.android.model.GoodsCategoryList;
import com.almezo.anz.android.model.SearchHistory;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductBrowserActivity extends BaseActivity {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    /**
     * Category id taken from the intent; initData compares it with each returned category's id to
     * choose which sub-categories become tabs.
     */
    private int type;
    private Map<Integer, CategoryBean> maps = new HashMap<>();

    @ViewInject(R.id.tv_cart_count)
    private TextView tv_cart_count;

    @ViewInject(R.id.btn_to_top)
    private ImageButton btn_to_top;

    @ViewInject(R.id.search_view)
    private AppCompatAutoCompleteTextView mSearchView;

    /**
     * Last search term, set both by a history pick and by the search button before it is passed to
     * the search screen.
     */
    private String search_text;

    /**
     * Search history rows backing the autocomplete suggestions; both adapters wrap this same list,
     * so a new entry is added here before the adapter is rebuilt.
     */
    private List<SearchHistory> mList;

    @ViewInject(R.id.layout_viewpage)
    private RelativeLayout layout_viewpage;

    @ViewInject(R.id.tv_retry)
    private TextView tv_retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_product_browser);
        // Injection has to follow setContentView so the annotated fields find their views; until
        // then they are null.
        ViewUtils.inject(this);

        // Falls back to category 1 when the extra is missing.
        type = getIntent().getIntExtra("type", 1);

        mTabLayout = (TabLayout) findViewById(R.id.product_browser_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.product_browser_tab_pager);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Shows the count cached in the application until the request in onResume answers.
        tv_cart_count.setText(String.valueOf(AnzApplication.getInstance().getCart_count()));

        try {
            // If the query throws, mList stays null, which the check below turns into an empty
            // list so the adapter never wraps null.
            mList = AnzApplication.getInstance().getDb().findAll(Selector.from(SearchHistory.class));
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (mList == null) {
            mList = new ArrayList<>();
        }

        final ArrayAdapter<SearchHistory> adapter = new ArrayAdapter<SearchHistory>(mContext, android.R.layout.simple_list_item_1, mList);
        mSearchView.setAdapter(adapter);
        mSearchView.setSingleLine(true);

        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter of the dropdown, and the position refers to the
                // suggestions it shows, not to mList.
                SearchHistory history = (SearchHistory) parent.getAdapter().getItem(position);
                search_text = history.getText();
                mSearchView.setText(search_text);
                // Places the cursor after the chosen text.
                mSearchView.setSelection(search_text.length());
                Bundle bundle = new Bundle();
                bundle.putString("search_text", search_text);
                // A history pick only navigates and leaves the stored history unchanged.
                Utils.redirectAndPrameter(mContext, SearchActivity.class, bundle);
            }
        });

        initData();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the cart screen, so the badge follows
        // changes made elsewhere.
        ShopApi.getCartCount(mContext, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt gives 0 when the response has no "count" field.
                int count = response.optInt("count");
                AnzApplication.getInstance().setCart_count(count);
                tv_cart_count.setText(String.valueOf(AnzApplication.getInstance().getCart_count()));
            }
        });
    }

    @OnClick({R.id.btn_cart, R.id.btn_to_top, R.id.search_back, R.id.btn_search, R.id.tv_retry})
    public void click(View v) {
        switch (v.getId()) {
            case R.id.tv_retry:
                initData();
                break;
            case R.id.btn_to_top:
                try {
                    // Before the categories have loaded the pager has no adapter, so this chain
                    // throws; the catch prints the error and the button does nothing.
                    ProductTabAdapter productTabAdapter = (ProductTabAdapter) mViewPager.getAdapter();
                    ProductBrowserFragment fragment = (ProductBrowserFragment) productTabAdapter.getFrgment(mViewPager.getCurrentItem());
                    fragment.back2top();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_cart:
                Utils.redirect(mContext, CartActivity.class);
                break;
            case R.id.search_back:
                finish();
                break;
            case R.id.btn_search:
                search_text = mSearchView.getText().toString().trim();
                // Input is trimmed first, so text made only of spaces is rejected with a toast.
                if (search_text.equals("")) {
                    AlertUtil.showToast(mContext, "输入不能为空");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("search_text", search_text);
                    // The search screen opens before the history lookup, so a database failure
                    // below does not stop the search.
                    Utils.redirectAndPrameter(mContext, SearchActivity.class, bundle);
                    SearchHistory history = null;
                    try {
                        // Looks up an exact text match; a term already stored is found here and is
                        // not saved a second time.
                        history = AnzApplication.getInstance().getDb().findFirst(Selector.from(SearchHistory.class).where("text", "=", search_text));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                    // Only new search terms are stored in the history
                    if (history == null) {
                        history = new SearchHistory();
                        history.setDate(System.currentTimeMillis());
                        history.setText(search_text);
                    } else {
                        // This break leaves the switch, skipping the save below.
                        break;
                    }

                    try {
                        // mList is changed only if the save does not throw, keeping the
                        // suggestions in step with the database.
                        AnzApplication.getInstance().getDb().saveBindingId(history);
                        mList.add(history);
                        // A new adapter over the same list makes the added term available as a
                        // suggestion.
                        ArrayAdapter<SearchHistory> adapter = new ArrayAdapter<SearchHistory>(mContext, android.R.layout.simple_list_item_1, mList);
                        mSearchView.setAdapter(adapter);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout when it is hidden.
     */
    public void setBack2Top(boolean shown) {
        btn_to_top.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called from onCreate and again from the retry text after a network failure.
     */
    private void initData() {
        ShopApi.getCategory(this, new ResponseCallBack<String>() {
            @Override
            public void onResponse(String response) {
                // On success the pager comes back and the retry text hides, undoing an earlier
                // network error.
                layout_viewpage.setVisibility(View.VISIBLE);
                tv_retry.setVisibility(View.GONE);
                CategoryBean[] categoryBeans = new Gson().fromJson(response, CategoryBean[].class);

                for (CategoryBean cb : categoryBeans) {
                    // Only the first category whose id equals type is used; with type 1 and no
                    // category 1 in the response, no adapter is set and the pager keeps its
                    // earlier state.
                    if (cb.getCategoryId() == type) {
                        List<GoodsCategoryList> gcls = cb.getGoodsCategoryLists();
                        // Prepend an "all" tab for the selected category
                        GoodsCategoryList gcl = new GoodsCategoryList();
                        // Id -1 with the selected category as parent marks the extra tab that
                        // covers the whole category.
                        gcl.setCategoryId(-1);
                        gcl.setParentCategoryId(type);
                        gcl.setCategoryName("全部");
                        // Inserting at index 0 makes it the first tab, which setCurrentItem(0)
                        // then selects.
                        gcls.add(0, gcl);
                        PagerAdapter adapter = new ProductTabAdapter(getSupportFragmentManager(),
                                gcls);

                        mViewPager.setAdapter(adapter);
                        mViewPager.setCurrentItem(0);
                        // Linking the tabs after the adapter is set lets them take their titles
                        // from it.
                        mTabLayout.setupWithViewPager(mViewPager);

                        break;
                    }
                }

                // Closes the dialog opened in onLoading, whether or not a matching category was
                // found.
                closeProgressDialog();

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
                // Only network and no-connection errors swap the pager for the retry text; other
                // errors just show the message.
                if (error instanceof NetworkError || error instanceof NoConnectionError) {
                    layout_viewpage.setVisibility(View.GONE);
                    tv_retry.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onLoading() {
                super.onLoading();
                // Shown as the request starts and closed by every success and error path.
                showProgressDialog("", "加载中...");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Same handling as the callback's error method, so the screen ends in the same
                // state whichever listener reports the error.
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(volleyError);
                AlertUtil.showToast(mContext, msg);
                if (volleyError instanceof NetworkError || volleyError instanceof NoConnectionError) {
                    layout_viewpage.setVisibility(View.GONE);
                    tv_retry.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
