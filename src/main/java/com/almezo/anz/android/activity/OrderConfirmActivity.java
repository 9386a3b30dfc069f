/*
 * Builds the order confirmation screen from the seller id, cart SKUs, and the total and count
 * strings passed in the starting intent. On creation it lists the SKUs. Only when a locally stored
 * user exists, it also requests the buyer's addresses to prefill the default one and requests the
 * seller's name and phone. The chosen address id comes either from that default or from the
 * address picker's result, and the pay button refuses to place the order until it is set. Paying
 * joins the SKUs' cart ids into one string and places the order; a success opens the payment
 * screen, and a CloseActivityEvent on the bus finishes this screen.
 */
package com.almezo.anz.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.OrderConfirmAdapter;
import com.almezo.anz.android.api.ShopApi;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.BuyerAddressEntity;
import com.almezo.anz.android.model.CloseActivityEvent;
import com.almezo.anz.android.model.GoodsSku;
import com.almezo.anz.android.model.UserEntity;
import com.almezo.anz.android.tools.Utils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmActivity extends BaseActivity {


    /**
     * Inner list taken from the pull-to-refresh wrapper; it only ever shows the SKUs passed in.
     */
    private ListView mListView;
    private int sellerCount = 0;
    /**
     * Read from the intent, with -1 when the extra is absent; sent to getSeller and addOrder, and
     * forwarded to PayActivity as a long.
     */
    private int seller_id = -1;
    /**
     * -1 means no delivery address has been chosen yet. It is set by the default address from the
     * server or by the picker's result, and the pay click refuses to order while it stays -1.
     */
    private long buyer_receive_id = -1;
    @ViewInject(R.id.list)
    private PullToRefreshListView mPullToRefreshListView;
    @ViewInject(R.id.top_title)
    private TextView top_title;
    /**
     * Replaced in onCreate by the list from the intent; the order of this list fixes the order of
     * cart ids in the string sent with the order.
     */
    private ArrayList<GoodsSku> skus = new ArrayList<GoodsSku>();
    @ViewInject(R.id.tv_address)
    private TextView tv_address;
    @ViewInject(R.id.tv_contract)
    private TextView tv_contract;
    @ViewInject(R.id.tv_count)
    private TextView tv_count;
    @ViewInject(R.id.tv_total)
    private TextView tv_total;
    @ViewInject(R.id.tv_seller_name)
    private TextView tv_seller_name;
    @ViewInject(R.id.tv_seller_phone)
    private TextView tv_seller_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_order_confirm);
        ViewUtils.inject(this);
        // Registering lets onEventMainThread receive the CloseActivityEvent that the later payment
        // screens post; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        top_title.setText("确认订单");
        seller_id = getIntent().getIntExtra("seller_id", -1);
        skus = (ArrayList<GoodsSku>) getIntent().getSerializableExtra("skus");

        // Total and count arrive as ready-made strings and are shown as they are; the total is
        // later read back from this view and forwarded to the payment screen.
        tv_total.setText(getIntent().getStringExtra("total"));
        tv_count.setText(getIntent().getStringExtra("count"));

        // With pulling disabled and over-scroll off, the pull-to-refresh view acts as a plain
        // list.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mPullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        mListView = mPullToRefreshListView.getRefreshableView();
        OrderConfirmAdapter adapter = new OrderConfirmAdapter(mContext, skus);
        mListView.setAdapter(adapter);


        UserEntity userEntity = UserApi.getLocalUserEntity(mContext);
        // Without a stored user neither request runs, so the address stays unset (pay is refused)
        // and the seller fields stay empty.
        if (userEntity != null) {
            long id = userEntity.getId();
            UserApi.getAddresses(mContext, String.valueOf(id), new ResponseCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Closes the dialog opened in onLoading before the answer is parsed.
                    closeProgressDialog();
                    try {
                        // getJSONArray throws when the key is missing; the catch below then leaves
                        // the address unset.
                        JSONArray array = response.getJSONArray("buyer_address_list");
                        Type type = new TypeToken<ArrayList<BuyerAddressEntity>>() {
                        }.getType();
                        ArrayList<BuyerAddressEntity> buyerAddressEntities = JsonUtils.fromJson(array.toString(), type);
                        if (buyerAddressEntities != null) {
                            // Entries whose name, phone and address are all empty are skipped, and
                            // the first remaining entry flagged as default wins and stops the
                            // loop. For example, [blank, A not default, B default, C default]
                            // picks B; with no default entry nothing is prefilled.
                            for (BuyerAddressEntity data : buyerAddressEntities) {
                                if (TextUtils.isEmpty(data.getName())
                                        && TextUtils.isEmpty(data.getPhone())
                                        && TextUtils.isEmpty(data.getAddress())) {
                                } else {
                                    if (data.isdefault()) {
                                        buyer_receive_id = data.getId();
                                        tv_contract.setText(data.getName() + " " + data.getPhone());
                                        // This format (province, city, county, town, detail) is
                                        // repeated in onActivityResult, so keep the two in step.
                                        tv_address.setText(data.getProvince_name() + " "
                                                + data.getCity_name() + " " + data.getCounty_name() + " " + data.getTown_name() + " " + data.getAddress());
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    closeProgressDialog();
                    String errmsg = VolleyErrorHelper.getMessage(error);
                    AlertUtil.showToast(mContext, errmsg);
                }

                @Override
                public void onLoading() {
                    showProgressDialog("", "正在查询...");
                }
            });


            // Runs alongside the address request and has no onLoading, so it opens no dialog of
            // its own.
            ShopApi.getSeller(mContext, seller_id, new ResponseCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONObject userInfo = response.optJSONObject("userInfo");
                    // An answer without the seller, such as an error, leaves the fields empty.
                    if (userInfo != null) {
                        tv_seller_name.setText(userInfo.optString("nickname"));
                        tv_seller_phone.setText(userInfo.optString("phone"));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    closeProgressDialog();
                    String errmsg = VolleyErrorHelper.getMessage(error);
                    AlertUtil.showToast(mContext, errmsg);
                }
            });
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.top_btn_left, R.id.btn_pay, R.id.layout_address})
    public void click(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                finish();
                break;
            case R.id.layout_address:
                // The picker is opened with get_addr set and request code 1024, which
                // onActivityResult matches to read the chosen address.
                Intent intent = new Intent(mContext, ShippingAddressActivity.class);
                intent.putExtra("get_addr", true);
                startActivityForResult(intent, 1024);
                break;
            case R.id.btn_pay:
                if (buyer_receive_id == -1) {
                    AlertUtil.showToast(mContext, "请选择收货地址");
                    return;
                }
                // Joins the cart ids with commas and no trailing comma; cart ids 11, 12 and 13
                // give "11,12,13".
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < skus.size(); i++) {
                    GoodsSku sku = skus.get(i);
                    sb.append(sku.getCartId());
                    if (i != (skus.size() - 1)) {
                        sb.append(",");
                    }
                }
                ShopApi.addOrder(mContext, seller_id, sb.toString(), buyer_receive_id, new ResponseCallBack<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("ANZ", response.toString());
                        closeProgressDialog();
                        // optInt gives 0 when the code is missing; any value other than
                        // Config.STATUS_SUCCESS shows the server message instead.
                        int code = response.optInt("code");
                        String message = response.optString("message");
                        if (code == Config.STATUS_SUCCESS) {//成功
                            long order_id = response.optLong("order_id");
                            String order_num = response.optString("order_num");
                            // Total and seller name are read back from the text views, so the
                            // seller name is empty if the seller request has not answered yet.
                            Bundle bundle = new Bundle();
                            bundle.putString("order_num", order_num);
                            bundle.putLong("order_id", order_id);
                            bundle.putLong("seller_id", seller_id);
                            bundle.putString("total", tv_total.getText().toString());
                            bundle.putString("seller_name", tv_seller_name.getText().toString());

                            // This screen is not finished here; it closes when a later screen
                            // posts CloseActivityEvent.
                            Utils.redirectAndPrameter(mContext, PayActivity.class, bundle);

                        } else {
                            AlertUtil.showToast(mContext, message);
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        closeProgressDialog();
                        String errmsg = VolleyErrorHelper.getMessage(error);
                        AlertUtil.showToast(mContext, errmsg);
                    }

                    @Override
                    public void onLoading() {
                        super.onLoading();
                        showProgressDialog("", "请稍候...");
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current address and id in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1024) {
                // The picked address replaces any prefilled default, both its id and its display
                // text.
                BuyerAddressEntity address = (BuyerAddressEntity) data.getSerializableExtra("addr");
                buyer_receive_id = address.getId();
                tv_contract.setText(address.getName() + " " + address.getPhone());
                tv_address.setText(address.getProvince_name() + " " + address.getCity_name() + " " + address.getCounty_name() + " " + address.getTown_name() + " " + address.getAddress());
            }
        }

    }

    /**
     * EventBus calls this method on the main thread for each posted CloseActivityEvent, so finish
     * runs on the UI thread.
     */
    public void onEventMainThread(CloseActivityEvent event) {
        finish();
    }

}
