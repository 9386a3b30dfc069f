/*
 * Lets the buyer choose how to pay for an order that has just been placed, then submits that
 * choice. It loads the seller's payment methods, removes bank methods that offer no banks, and
 * shows the rest as groups whose children are banks, with the total in a header and the confirm
 * button in a footer. Group and child clicks store the chosen method and bank in fields and tick
 * them in the adapter's state maps, and the confirm handler checks these before calling pay. A
 * success opens the result screen; going back posts CloseActivityEvent to finish the order screens
 * and opens the order list instead.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.PaymentAdapter;
import com.almezo.anz.android.api.ShopApi;
import com.almezo.anz.android.model.CloseActivityEvent;
import com.almezo.anz.android.model.PayBank;
import com.almezo.anz.android.model.PaymentBean;
import com.almezo.anz.android.model.SellerPay;
import com.almezo.anz.android.tools.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.top_title)
    private TextView top_title;
    @ViewInject(R.id.lv_payment)
    private ExpandableListView lv_payment;
    /**
     * Created only when the payment list arrives; the group and child listeners read from it.
     */
    private PaymentAdapter adapter;
    /**
     * Looked up by hand in the separately inflated footer, because injection covers only this
     * activity's own layout.
     */
    private Button btn_pay_confirm;
    private long seller_id = -1;
    private String order_num;
    private String seller_name;
    /**
     * Last clicked method; null until a group is clicked, which the confirm handler checks.
     */
    private SellerPay sellerPay;
    /**
     * Last clicked bank. It survives clicks on other groups, so confirm checks that it belongs to
     * the chosen method.
     */
    private PayBank bank;
    private TextView tv_total;
    /**
     * -1 means no bank. Clicking a method whose name lacks 银行 resets it, and it is sent as it
     * stands for non-bank methods.
     */
    private int bank_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_order_pay);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        top_title.setText("选择付款方式");

        // OrderConfirmActivity puts this extra as a long, so it is read as a long here; it
        // defaults to -1.
        seller_id = getIntent().getLongExtra("seller_id", -1);
        order_num = getIntent().getStringExtra("order_num");
        seller_name = getIntent().getStringExtra("seller_name");
        View footer = View.inflate(mContext, R.layout.layout_payment_footer, null);
        View header = View.inflate(mContext, R.layout.layout_payment_header, null);
        btn_pay_confirm = (Button) footer.findViewById(R.id.btn_pay_confirm);
        btn_pay_confirm.setOnClickListener(this);
        tv_total = (TextView) header.findViewById(R.id.tv_total);
        // Appends the unit 元 to the total string; this text is forwarded to the result screen.
        tv_total.setText(getIntent().getStringExtra("total") + "元");
        // Header and footer are added here, before the adapter is set in the payment response.
        lv_payment.addHeaderView(header);
        lv_payment.addFooterView(footer);
        lv_payment.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                sellerPay = (SellerPay) adapter.getGroup(groupPosition);
                // Clears every method's tick first, so only one method is ticked at a time.
                for (SellerPay key : adapter.getStateMapGroup().keySet()) {
                    adapter.getStateMapGroup().put(key, false);
                }
                String payName = sellerPay.getPayName();
                // Spaces are removed before the name is matched, so "银 行转账" still counts as a bank
                // method.
                if (payName == null || !payName.replaceAll(" ", "").contains("银行")) {//选择的不是银行
                    bank_id = -1;
                }

                // An online method is unticked at once and the confirm button is disabled.
                // sellerPay still holds it, but confirm cannot be pressed until another method is
                // picked.
                if (payName != null && payName.replaceAll(" ", "").contains("在线")) {//如果选择在线支付方式
                    adapter.getStateMapGroup().put(sellerPay, false);
                    AlertUtil.showToast(mContext, "请选择其他支付方式");
                    btn_pay_confirm.setEnabled(false);
                } else {
                    adapter.getStateMapGroup().put(sellerPay, true);
                    btn_pay_confirm.setEnabled(true);
                }
                adapter.notifyDataSetChanged();
                // Returning false lets the list also expand or collapse the group as usual.
                return false;
            }
        });


        lv_payment.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                bank = (PayBank) adapter.getChild(groupPosition, childPosition);
                // Clears ticks on every bank in every group, so at most one bank is ticked.
                for (PayBank key : adapter.getStateMapChild().keySet()) {
                    adapter.getStateMapChild().put(key, false);
                }
                adapter.getStateMapChild().put(bank, true);
                adapter.notifyDataSetChanged();
                bank_id = bank.getBankId();
                return false;
            }
        });



        ShopApi.getPayment(mContext, seller_id, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The whole response is mapped by Gson onto PaymentBean.
                PaymentBean paymentBean = new Gson().fromJson(response.toString(), PaymentBean.class);
                if (paymentBean != null) {
                    List<SellerPay> sellerPays = paymentBean.getSellerPayLists();
                    //移除没有可选银行的银行付款方式
                    List<SellerPay> tmp = new ArrayList<SellerPay>();
                    // Bank methods with a null or empty bank list are gathered first and removed
                    // after the loop, because removing from the list inside the for-each would
                    // throw ConcurrentModificationException.
                    for (SellerPay sellerPay : sellerPays) {
                        String payName = sellerPay.getPayName();
                        if (payName != null && payName.replaceAll(" ", "").contains("银行") && (sellerPay.getPayBankLists() == null || sellerPay.getPayBankLists().size() == 0)) {
                            tmp.add(sellerPay);
                        }
                    }

                    sellerPays.removeAll(tmp);
                    adapter = new PaymentAdapter(mContext, sellerPays);
                    lv_payment.setAdapter(adapter);
                }
                // Runs even when nothing was parsed, so the dialog never stays open after an
                // answer.
                closeProgressDialog();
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
                showProgressDialog("", "");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.top_btn_left, R.id.btn_pay, 2131558858})
    public void click(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                // The post finishes every registered order screen, this one included. The order
                // list is then opened with the default status filter, and finish runs as well.
                EventBus.getDefault().post(new CloseActivityEvent());
                Bundle data = new Bundle();
                data.putInt(OrderActivity.KEY_ORDER_QUERY_TYPE, Config.ORDER_DEFAULT_STATUS);
                Utils.redirectAndPrameter(mContext, OrderActivity.class, data);
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay_confirm:
                if (sellerPay == null) {
                    AlertUtil.showToast(mContext, "请选择付款方式");
                } else {
                    String payName = sellerPay.getPayName();
                    if (payName != null && payName.replaceAll(" ", "").contains("银行")) {//选择银行付款
                        // A bank picked under another bank method does not count.
                        if (bank == null || !sellerPay.getPayBankLists().contains(bank)) {
                            AlertUtil.showToast(mContext, "请选择转账银行");
                            return;
                        } else {
                            bank_id = bank.getBankId();
                        }

                    }
                    // For non-bank methods bank_id is whatever the last group click left, which is
                    // -1.
                    ShopApi.pay(mContext, order_num, bank_id, sellerPay.getPayId(), new ResponseCallBack<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            closeProgressDialog();
                            int code = response.optInt("code");
                            if (code == Config.STATUS_SUCCESS) {
                                Bundle bundle = new Bundle();
                                bundle.putString("order_num", order_num);
                                bundle.putString("total", tv_total.getText().toString());
                                bundle.putString("seller_name", seller_name);
                                // The order id is taken from this screen's own intent, as passed
                                // on by OrderConfirmActivity, with -1 when absent.
                                bundle.putLong("order_id", getIntent().getLongExtra("order_id", -1));
                                bundle.putString("payment", sellerPay.getPayName());
                                Utils.redirectAndPrameter(mContext, PayResultActivity.class, bundle);
                            } else {
                                AlertUtil.showToast(mContext, response.optString("message"));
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
                            showProgressDialog("", "");
                        }
                    });

                }
                break;
        }

    }

    public void onEventMainThread(CloseActivityEvent event) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same as the top-left button. Returning true consumes it, so the
        // default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//监控返回键
            EventBus.getDefault().post(new CloseActivityEvent());
            Bundle data = new Bundle();
            data.putInt(OrderActivity.KEY_ORDER_QUERY_TYPE, Config.ORDER_DEFAULT_STATUS);
            Utils.redirectAndPrameter(mContext, OrderActivity.class, data);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
