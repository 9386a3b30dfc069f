/*
 * Shows a summary of the paid order using strings passed in the intent: order number, seller,
 * total and payment name. Going back, by button or key, posts CloseActivityEvent so every
 * registered order screen finishes, then opens the order list. Go shop returns to MainActivity
 * with a shop action, and order detail opens the detail screen for the stored order id.
 */
package com.almezo.anz.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.model.CloseActivityEvent;
import com.almezo.anz.android.tools.Utils;

import de.greenrobot.event.EventBus;

public class PayResultActivity extends BaseActivity {

    @ViewInject(R.id.tv_order_num)
    private TextView tv_order_num;
    @ViewInject(R.id.tv_order_seller)
    private TextView tv_order_seller;
    @ViewInject(R.id.tv_order_total)
    private TextView tv_order_total;
    @ViewInject(R.id.top_title)
    private TextView top_title;
    @ViewInject(R.id.tv_order_payment)
    private TextView tv_order_payment;
    /**
     * Read from the intent with -1 when absent; passed to the detail screen together with a
     * fromPay flag.
     */
    private long order_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_pay_result);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        top_title.setText("订单成功");
        tv_order_num.setText(getIntent().getStringExtra("order_num"));
        tv_order_seller.setText(getIntent().getStringExtra("seller_name"));
        tv_order_total.setText(getIntent().getStringExtra("total"));
        tv_order_payment.setText(getIntent().getStringExtra("payment"));
        order_id = getIntent().getLongExtra("order_id", -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.top_btn_left, R.id.btn_pay, R.id.btn_order_detail, R.id.btn_go_shop})
    public void click(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                // This screen is itself registered, so the post also finishes it; the order list
                // then opens with the default status filter.
                EventBus.getDefault().post(new CloseActivityEvent());
                Bundle data = new Bundle();
                data.putInt(OrderActivity.KEY_ORDER_QUERY_TYPE, Config.ORDER_DEFAULT_STATUS);
                Utils.redirectAndPrameter(mContext, OrderActivity.class, data);
                finish();
                break;
            case R.id.btn_go_shop:
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setAction("action.shop");
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought
                // forward and the screens above it are finished; the action string is left for
                // MainActivity to read.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_order_detail:
                Bundle bundle = new Bundle();
                bundle.putLong("id", order_id);
                bundle.putBoolean("fromPay", true);
                // This screen is not finished here, so returning from the detail screen comes back
                // to it.
                Utils.redirectAndPrameter(mContext, OrderDeatilActivity.class, bundle);
                break;
        }
    }

    public void onEventMainThread(CloseActivityEvent event) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key mirrors the top-left button and returns true, so the default back action
        // does not also run.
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
