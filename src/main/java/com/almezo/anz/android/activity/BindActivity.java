/*
 * Screen where a user enters an invite code and binds with it through UserApi.bind. On a success
 * code it stores the buyer flag in DefaultPreference, swaps the bind form for the go-to-info
 * panel, opens BindResultActivity with the code and posts a BindEvent on the default EventBus. If
 * the buyer flag is already stored when the screen is created, the info panel is shown straight
 * away instead of the form. The back key is swallowed, so the bottom tab group is the way out:
 * checking a tab restarts MainActivity with a matching action and finishes this screen.
 */
package com.almezo.anz.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.android.volley.VolleyError;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.UserConstant;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.BindEvent;
import com.almezo.anz.android.tools.Utils;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "bind";
    public static final String KEY_PAY_COUNT = "KEY_PAY_COUNT";
    public static final String KEY_RECEIVE_COUNT = "KEY_RECEIVE_COUNT";

    public static final String KEY_SHOW_PAY_COUNT = "KEY_SHOW_PAY_COUNT";
    public static final String KEY_SHOW_RECEIVE_COUNT = "KEY_SHOW_RECEIVE_COUNT";


    @ViewInject(R.id.layout_botttom)
    private RadioGroup mGroup;

    @ViewInject(R.id.layout_bind)
    private LinearLayout layout_bind;

    @ViewInject(R.id.layout_go_info)
    private LinearLayout layout_go_info;

    @ViewInject(R.id.field_invite_code)
    private EditText field_invite_code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_bind);
        // Injection must follow setContentView so the @ViewInject fields and the @OnClick handler
        // bind to views of this layout; before it, mGroup is still null and the next call would
        // throw.
        ViewUtils.inject(this);
        mGroup.setOnCheckedChangeListener(this);

        // The default is false, so a user without the stored flag sees the bind form; a successful
        // bind below sets the flag true, so this branch sends later visits straight to the info
        // panel.
        if(DefaultPreference.getBoolean(mContext, UserConstant.USER_ISBUYER, false)){
            layout_go_info.setVisibility(View.VISIBLE);
            layout_bind.setVisibility(View.GONE);
        }
    }


    /////////屏蔽回退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the back key, so the default handling that would finish the
        // activity never runs; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * One handler serves both buttons and is dispatched on the view id; ViewUtils.inject registers
     * it from the annotation.
     */
    @OnClick({R.id.btn_bind, R.id.btn_info})
    public void click(View v){
        switch (v.getId()){
            case R.id.btn_bind:
            {
                // Kept final so the callback can pass this same code on to BindResultActivity.
                final String code = field_invite_code.getText().toString();
                // Only the exact empty string is rejected; whitespace such as " " is sent to the
                // server as typed.
                if(code.equals("")){
                    AlertUtil.showToast(mContext, "邀请码不能为空");
                }
                else {
                    // onLoading opens the progress dialog, and both onResponse and onErrorResponse
                    // close it, so either outcome dismisses it.
                    UserApi.bind(mContext, code, new ResponseCallBack<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            closeProgressDialog();
                            try {
                                // A "code" equal to Config.STATUS_SUCCESS counts as bound; any
                                // other value toasts the server's "message". If a needed key is
                                // absent, the JSONException is only printed and the user sees
                                // nothing.
                                if (response.getInt("code") == Config.STATUS_SUCCESS) {
                                    // Stored before navigating, so a recreated activity shows the
                                    // info panel from onCreate.
                                    DefaultPreference.putBoolean(mContext, UserConstant.USER_ISBUYER, true);
                                    layout_go_info.setVisibility(View.VISIBLE);
                                    layout_bind.setVisibility(View.GONE);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("code", code);
                                    // BindResultActivity reads this "code" extra to look up the
                                    // seller.
                                    Utils.redirectAndPrameter(mContext, BindResultActivity.class, bundle);
                                    // The event carries no payload; subscribers only learn that a
                                    // binding happened.
                                    EventBus.getDefault().post(new BindEvent());
                                }
                                else{
                                    AlertUtil.showToast(mContext, response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            closeProgressDialog();
                            String msg = VolleyErrorHelper.getMessage(error);
                            AlertUtil.showToast(mContext, msg);
                        }

                        @Override
                        public void onLoading() {
                            showProgressDialog("", "正在绑定...");
                        }
                    });
                }
            }
                break;

            case R.id.btn_info:
            {
                Bundle bundle = new Bundle();
                // InfoAddressEditActivity receives "first_info" as true, the same flag
                // BindResultActivity sends from its own info button.
                bundle.putBoolean("first_info", true);
                Utils.redirectAndPrameter(mContext, InfoAddressEditActivity.class, bundle);

            }
                break;
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One Intent is built up front, and each tab only changes its action; any other checked id
        // leaves it unused and the activity open.
        Intent intent = new Intent(mContext, MainActivity.class);
        switch (checkedId) {
            case R.id.layout_botttom_first:
                intent.setAction("action.home");
                // CLEAR_TOP finishes the activities above an existing MainActivity in the task, so
                // that instance is brought to the top instead of another copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // Called after finish to suppress the transition animation, so the tab switch
                // looks instant.
                overridePendingTransition(0, 0);
                break;
            case R.id.layout_botttom_third:
                intent.setAction("action.find");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                break;
            case R.id.layout_botttom_fouth:
                intent.setAction("action.mine");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                break;
        }


    }



}
