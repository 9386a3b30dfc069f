package com.almezo.android.library.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base fragment holding its host as mContext (set on attach, so onCreateView can use it) and a
 * progress dialog shown like BaseActivity's.
 */
public class BaseFragment extends Fragment {

    protected Context mContext;
    protected ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onPause() {
        super.onPause();
        closeProgressDialog();
    }

    // 显示进度条
    public void showProgressDialog(String title, String msg) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // As in BaseActivity, a dialog that is still held is shown with this title and message.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setCancelable(true);
            }
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        }
    }

    // 关闭进度条
    public void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the host window is already gone
            }
        }
        // The next show builds a new dialog with its own message.
        mProgressDialog = null;
    }
}
