/*
 * Shows the user settings screen: two switches stored in DefaultPreference, the cache size with a
 * clear action, a version check that can start an update download, an about link and logout.
 * initView binds every control and then restores the switch states from preferences. The version
 * check goes through UserApi.getVersion and mIsChecking, whose callbacks set and clear the flag so
 * a second check cannot start while one is running. An available update either installs an already
 * downloaded APK or starts UpdateService with the download URL. Logout sends a logout request,
 * removes the stored user info, exits through ExitUtil and opens LoginActivity.
 */
package com.almezo.anz.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.DataCleanManager;
import com.almezo.android.library.utils.ExitUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.service.UpdateService;
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.view.CustomDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private ImageButton mBackup;
    private ImageButton mRight;

    /* 下载图片 */
    private SwitchCompat mWifiImage;

    /* Wifi下自动升级 */
    private SwitchCompat mWifiUpdate;

    /* 缓存区域 */
    private RelativeLayout mCacheArea;

    /* 缓存大小 */
    private TextView mCacheSize;

    /* 检查版本更新 */
    private TextView mCheckVersion;

    /* 关于应用 */
    private TextView mAboutApp;

    /* 退出登录 */
    private Button mLogout;

    /**
     * True from the version request's onLoading until its response or error arrives; onClick
     * refuses a new check while it is set.
     */
    private boolean mIsChecking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_settings);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        initHead();
        mWifiImage = (SwitchCompat) findViewById(R.id.settings_wifi_pic);
        mWifiUpdate = (SwitchCompat) findViewById(R.id.settings_wifi_update);

        // Listeners are registered before the stored states are restored below, so the setChecked
        // calls also write those values back through onCheckedChanged.
        mWifiImage.setOnCheckedChangeListener(this);
        mWifiUpdate.setOnCheckedChangeListener(this);

        mCacheArea = (RelativeLayout) findViewById(R.id.settings_cache_area);
        mCacheSize = (TextView) findViewById(R.id.settings_cache);

        mCacheArea.setOnClickListener(this);
        mCacheSize.setText(DataCleanManager.getTotalCacheSize(mContext));

        mCheckVersion = (TextView) findViewById(R.id.settings_check_update);
        mCheckVersion.setOnClickListener(this);

        mAboutApp = (TextView) findViewById(R.id.settings_anz);
        mAboutApp.setOnClickListener(this);

        mLogout = (Button) findViewById(R.id.settings_logout);
        mLogout.setOnClickListener(this);

        // Defaults apply when nothing is stored: Wi-Fi image download off, Wi-Fi auto update on.
        mWifiImage.setChecked(DefaultPreference.getBoolean(mContext, Config.KEY_WIFI_DOWNLOAD_IMAGE, false));
        mWifiUpdate.setChecked(DefaultPreference.getBoolean(mContext, Config.KEY_WIFI_AUTO_UPDATE, true));

    }

    /**
     * 顶部区域初始化
     */
    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mRight.setVisibility(View.GONE);
        mBackup.setOnClickListener(this);
        ((TextView) findViewById(R.id.top_title)).setText(R.string.user_settings_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                finish();
                break;
            /* 清除缓存 */
            case R.id.settings_cache_area:
                this.clearCache();
                break;
            /* 检查更新 */
            case R.id.settings_check_update:
                // An update download already in progress takes priority over the running-check
                // message, and either one blocks a new check.
                if (Utils.getDownloadStatusIsDownloading(mContext)) {
                    AlertUtil.showToast(mContext, "正在下载，请稍后");
                } else if (mIsChecking) {
                    AlertUtil.showToast(mContext, "正在检测新版本中，请稍后");
                } else {
                    this.checkNewVersion();
                }
                break;
            /* 关于应用 */
            case R.id.settings_anz:
                Utils.redirect(mContext, AboutAppActivity.class);
                break;
            /* 退出登录 */
            case R.id.settings_logout:
                CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
                builder.setMessage(R.string.alert_msg_logout);
                // The confirm button is given a null label; only confirming dismisses the dialog
                // and runs logout().
                builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        logout();
                    }
                });
                builder.create().show();
                break;
        }
    }

    /**
     * 检测新版本
     */
    private void checkNewVersion() {
        PackageInfo packageInfo = Utils.getPackageInfo(this);
        // If package info cannot be read, no request is sent and mIsChecking stays false.
        if (packageInfo != null) {
            UserApi.getVersion(this, packageInfo.versionName, new ResponseCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    mIsChecking = false;
                    if (response != null) {
                        try {
                            int code = response.getInt("version_code");
                            // version_code 0 only shows the server's message; 1 offers the update
                            // from the returned url, and any other value does nothing.
                            if (code == 0) {
                                String message = response.getString("message");
                                AlertUtil.showToast(mContext, message);
                            } else if (code == 1) {
                                String url = response.getString("url");
                                String content = response.getString("content");
                                String message = response.getString("message");
                                updateApp(url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    mIsChecking = false;
                    String msg = VolleyErrorHelper.getMessage(error);
                    AlertUtil.showToast(mContext, msg);
                }

                @Override
                public void onLoading() {
                    mIsChecking = true;
                    AlertUtil.showToast(mContext, "正在检测新版本");
                }
            });
        }
    }

    /**
     * App升级
     */
    private void updateApp(final String url) {
        new AlertDialog.Builder(this).setMessage("检测到应用有新版本，是否更新？").setPositiveButton(R.string.yes, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A non-empty path means a downloaded APK is already on hand, so it is
                        // installed instead of downloading again.
                        String file = Utils.getDownloadFile(mContext);
                        if (!TextUtils.isEmpty(file)) {
                            Utils.installAPK(mContext, file);
                        } else {
                            Intent intent = new Intent(mContext, UpdateService.class);
                            // The operate-type extra asks UpdateService to start a download, and
                            // the URL extra tells it what to fetch.
                            intent.putExtra(Config.UPDATE_DOWNLOAD_OPERATE_TYPE, Config.UPDATE_DOWNLOAD_OPERATE_STRAT);
                            intent.putExtra(Config.KEY_UPDATE_DOWNLOAD_URL, url);
                            mContext.startService(intent);
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        new AlertDialog.Builder(mContext).setMessage(R.string.dialog_msg_settings_clear_cache)
                .setPositiveButton(R.string.dialog_btn_clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 清除缓存
                        DataCleanManager.cleanExternalCache(mContext);
                        DataCleanManager.cleanInternalCache(mContext);
                        mCacheSize.setText(DataCleanManager.getTotalCacheSize(mContext));
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * 退出登录
     */
    private void logout() {
        // The logout request is sent without waiting for its reply; local state is cleared right
        // after, whatever the server answers.
        UserApi.logout(mContext, new ResponseCallBack<String>() {
            @Override
            public void onResponse(String response) {

            }
        });
        // Removing the stored user info before exiting means the next launch has no saved session.
        DefaultPreference.remove(mContext, UserApi.USERINFO);
        ExitUtil.getInstance().ExitApp();
        Utils.redirect(mContext, LoginActivity.class);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.settings_wifi_pic:
                // Each switch writes its own key immediately, so no separate save step is needed
                // when leaving the screen.
                DefaultPreference.putBoolean(mContext, Config.KEY_WIFI_DOWNLOAD_IMAGE, isChecked);
                break;
            case R.id.settings_wifi_update:
                DefaultPreference.putBoolean(mContext, Config.KEY_WIFI_AUTO_UPDATE, isChecked);
                break;
        }
    }
}
