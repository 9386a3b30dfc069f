/*
 * Base activity that registers each instance with ExitUtil on create and calls ExitUtil's
 * finishActivity on destroy. On create it also resets the resource configuration to defaults. It
 * manages one shared progress dialog. showProgressDialog creates the dialog field lazily and
 * closeProgressDialog releases it; onPause and a back key-up both call closeProgressDialog.
 * onPause also hands the activity to RequestManager.cancelRequests, and onDestroy dismisses any
 * dialog still held.
 */
package com.almezo.android.library.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.almezo.android.library.network.RequestManager;
import com.almezo.android.library.utils.ExitUtil;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        ExitUtil.getInstance().addInstance(this);
        // 重置configuration
        android.content.res.Resources resources = getResources();
        // A fresh Configuration with setToDefaults, applied through updateConfiguration, replaces
        // settings such as font scale with their defaults for the resources returned by
        // getResources.
        android.content.res.Configuration configuration = new android.content.res.Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeProgressDialog();
        RequestManager.getInstance(getApplicationContext()).cancelRequests(this);
    }

    @Override
    protected void onDestroy() {
        // closeProgressDialog skips a finishing activity, so its dialog goes here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        ExitUtil.getInstance().finishActivity(this);
        super.onDestroy();
    }

    protected Context mContext;
    protected ProgressDialog mProgressDialog;

    // 显示进度条
    public void showProgressDialog(String title, String msg) {
        if (!isFinishing()) {
            // A dialog that is still held, such as one cancelled by back, is shown again with
            // this title and message.
            if (mProgressDialog == null) {
                // When this activity is embedded in a parent (getParent non-null), the dialog uses
                // the parent as its context, because embedded child activities do not own a
                // top-level window.
                mProgressDialog = new ProgressDialog(getParent() != null ? getParent() : this);
                mProgressDialog.setCancelable(true);
            }
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        }
    }

    // 关闭进度条
    public void closeProgressDialog() {
        // This does nothing while the activity is finishing or when the dialog is not showing, and
        // in those cases the field stays set.
        if (mProgressDialog != null && !isFinishing() && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeProgressDialog();
        }
        return super.onKeyUp(keyCode, event);
    }
}
