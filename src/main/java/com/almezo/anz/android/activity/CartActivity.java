/*
 * Cart screen that loads the cart as a JSON string, parses it with Gson into a CartBean and lists
 * its CartList groups through CartAdapter1, with one CartAdapter2 holding each group's selected
 * SKUs. Each selection change calls onSelectChange, which rebuilds the item count, the price
 * total, the chosen SKU list and the seller count. Checkout hands these to OrderConfirmActivity
 * only when exactly one seller has selected goods. The first load, a pull-to-refresh and a
 * confirmed delete all go through getCart, which replaces the adapter and recomputes the totals.
 * The activity is registered on the default EventBus for its lifetime and finishes on a
 * CloseActivityEvent.
 */
package com.almezo.anz.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.CartAdapter1;
import com.almezo.anz.android.adapter.CartAdapter2;
import com.almezo.anz.android.api.ShopApi;
import com.almezo.anz.android.model.CartBean;
import com.almezo.anz.android.model.CartList;
import com.almezo.anz.android.model.CloseActivityEvent;
import com.almezo.anz.android.model.GoodsSku;
import com.almezo.anz.android.tools.Utils;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 购物车页面
 */
public class CartActivity extends BaseActivity implements CartAdapter2.SelectListener {
    @ViewInject(R.id.cart_list)
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * The inner list of the pull-to-refresh view; each getCart reply sets a new adapter on it.
     */
    private ListView mListView;
    private CartAdapter1 adapter;
    /**
     * Replaced as a whole by each successful getCart parse.
     */
    private List<CartList> cartLists;

    @ViewInject(R.id.tv_count)
    private TextView tv_count;           //商品总数
    @ViewInject(R.id.tv_total)
    private TextView tv_total;          //商品总价

    /**
     * Number of cart groups with at least one selected SKU; checkout proceeds only when it is
     * exactly 1.
     */
    private int sellerCount = 0;        //经销商数量
    /**
     * Set from each group with a selection, in map iteration order; checkout reads it only when
     * sellerCount is 1, where it belongs to that single group.
     */
    private int seller_id = -1;
    /**
     * One instance is cleared and refilled by every onSelectChange, and that instance goes into
     * the checkout bundle.
     */
    private ArrayList<GoodsSku> sku_list = new ArrayList<>();
    /**
     * Always two decimals, e.g. 12.5 becomes "12.50" and 3 becomes "3.00".
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_cart);
        ViewUtils.inject(this);
        // Registered here and unregistered in onDestroy, so the CloseActivityEvent handler only
        // fires while the activity is alive.
        EventBus.getDefault().register(this);



        mPullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        mListView = mPullToRefreshListView.getRefreshableView();
        View emptyView = View.inflate(this, R.layout.list_empty_cart, null);
        mPullToRefreshListView.setEmptyView(emptyView);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull reloads the whole cart; getCart calls onRefreshComplete on success and on
                // error to end the pull animation.
                getCart();
            }
        });

        // The first load builds the adapter that onSelectChange later reads.
        getCart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.btn_back, R.id.btn_continue, R.id.btn_checkout})
    public void click(View v){
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_continue:
            {
                Intent intent = new Intent(mContext, MainActivity.class);
                // "action.shop" with CLEAR_TOP brings back the MainActivity already in the task,
                // and this screen then finishes.
                intent.setAction("action.shop");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
                break;
            case R.id.btn_checkout:
            {
                // Exactly one seller is required. For example, SKUs selected in two groups give
                // sellerCount 2 and a toast, and nothing selected gives 0 and a different toast.
                if(sellerCount > 1){
                    AlertUtil.showToast(mContext, "一次只能购买一家经销商的商品");
                }
                else if(sellerCount < 1){
                    AlertUtil.showToast(mContext, "请选择要购买的商品");
                }
                else{
                    Bundle bundle = new Bundle();
                    bundle.putInt("seller_id", seller_id);
                    bundle.putSerializable("skus", sku_list);
                    // Total and count are passed as the displayed strings, e.g. "28.00" and "3",
                    // not recomputed.
                    bundle.putString("total", tv_total.getText().toString());
                    bundle.putString("count", tv_count.getText().toString());

                    Utils.redirectAndPrameter(mContext, OrderConfirmActivity.class, bundle);
                }
            }
                break;
        }
    }

    @Override
    public void onSelectChange() {
        // State is reset first so each call rebuilds the totals from the current selection instead
        // of adding to the last result.
        sellerCount = 0;
        sku_list.clear();
        // Uses the adapter field, which getCart assigns before it first calls this method. Keys
        // are the cart groups and values their inner adapters.
        Map<CartList, CartAdapter2> cartsMap = adapter.getSelectMap();
        Iterator<Map.Entry<CartList, CartAdapter2>> sellerIterator = cartsMap.entrySet().iterator();
        int count = 0;
        // float sum of price × count per SKU. For example, 12.5 × 2 plus 3 × 1 gives 28.0, shown
        // as "28.00", with a count of 3.
        float price = 0;
        while (sellerIterator.hasNext()) {
            Map.Entry<CartList, CartAdapter2> entry = sellerIterator.next();
            CartAdapter2 cartAdapter = entry.getValue();
            Map<Integer, GoodsSku> goodsMap = cartAdapter.getSelectMap();
            // A group counts toward sellerCount only when at least one of its SKUs is selected.
            if (goodsMap.size() > 0) {
                sellerCount++;
                seller_id = entry.getKey().getSellerId();
            }
            Iterator<Map.Entry<Integer, GoodsSku>> skuIterator = goodsMap.entrySet().iterator();
            while (skuIterator.hasNext()) {
                Map.Entry<Integer, GoodsSku> skuEntry = skuIterator.next();
                GoodsSku sku = skuEntry.getValue();
                count += sku.getCount();
                price += (sku.getPrice() * sku.getCount());
                // Each selected SKU is added once, in the inner map's iteration order.
                sku_list.add(sku);
            }
        }
        tv_count.setText(String.valueOf(count));
        tv_total.setText(df.format(price));
    }

    /**
     * Passed to CartAdapter1 for the delete buttons; a click reads the GoodsSku from the view's
     * tag, and a null tag does nothing.
     */
    View.OnClickListener deleteBtnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final GoodsSku sku = (GoodsSku) view.getTag();
            if (sku != null) {
                View dialog_view = getLayoutInflater().inflate(R.layout.layout_dialog_normal, null);
                Button dialog_btn_left = (Button) dialog_view.findViewById(R.id.dialog_btn_left);
                Button dialog_btn_right = (Button) dialog_view.findViewById(R.id.dialog_btn_right);
                dialog_btn_left.setText("删除");
                dialog_btn_right.setText("取消");
                dialog_view.findViewById(R.id.dialog_tv_title).setVisibility(View.GONE);
                ((TextView) dialog_view.findViewById(R.id.dialog_tv_content)).setText("在购物车中删除该商品？");
                // Built from a custom view, so the two buttons' own listeners handle the choice;
                // outside touches do not close it.
                final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(dialog_view).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                dialog_btn_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm dialog closes before the request, and onLoading then shows
                        // the progress dialog for the wait.
                        dialog.dismiss();
                        ShopApi.deleteCart(mContext, sku.getCartId(), new ResponseCallBack<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                closeProgressDialog();
                                // optInt and optString do not throw on missing keys. On success
                                // the list is reloaded through getCart, and the server message is
                                // toasted in either case.
                                if (response.optInt("code") == Config.STATUS_SUCCESS) {
                                    getCart();
                                }
                                AlertUtil.showToast(mContext, response.optString("message"));
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                closeProgressDialog();
                                String msg = VolleyErrorHelper.getMessage(error);
                                AlertUtil.showToast(mContext, msg);
                            }

                            @Override
                            public void onLoading() {
                                super.onLoading();
                                showProgressDialog("", "");
                            }
                        }
                        );
                    }
                });
                dialog_btn_right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * The onEventMainThread name makes the default EventBus deliver this event on the main thread,
     * so finish runs there.
     */
    public void onEventMainThread(CloseActivityEvent event) {
        finish();
    }

    /**
     * 获取添加到购物车的商品信息
     */
    private void getCart() {
        // Two error handlers are supplied: the callback's onErrorResponse and a separate
        // Response.ErrorListener. Both close the dialog, toast the message and end the pull
        // animation.
        ShopApi.getCart(mContext, new ResponseCallBack<String>() {
            @Override
            public void onResponse(String response) {
                CartBean cartBean = new Gson().fromJson(response, CartBean.class);
                // A null CartBean leaves the old adapter and totals in place; the dialog and the
                // pull still close below.
                if (cartBean != null) {
                    cartLists = cartBean.getCartLists();
                    // A fresh adapter per load replaces the old one together with its selection
                    // maps, and this activity becomes its selection listener.
                    adapter = new CartAdapter1(mContext, deleteBtnClicklistener, cartLists);
                    adapter.setListener(CartActivity.this);
                    mListView.setAdapter(adapter);
                    // Totals are recalculated against the new adapter so they match the reloaded
                    // list.
                    onSelectChange();
                }
                // Runs whether or not a bean was parsed, so the dialog and pull animation always
                // end on success.
                closeProgressDialog();
                mPullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
                mPullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onLoading() {
                super.onLoading();
                showProgressDialog("", "加载中...");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(volleyError);
                AlertUtil.showToast(mContext, msg);
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

}
