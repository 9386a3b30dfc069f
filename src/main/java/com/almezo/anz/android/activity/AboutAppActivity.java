/*
 * Shows an about screen whose title bar carries a back button and whose body shows the installed
 * version name, read through Utils.getPackageInfo. The right title button is hidden, and tapping
 * the left one closes the screen.
 */
package com.almezo.anz.android.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almezo.android.library.base.BaseActivity;
import com.almezo.anz.android.R;
import com.almezo.anz.android.tools.Utils;

/**
 * 关于应用
 */
public class AboutAppActivity extends BaseActivity implements OnClickListener{
// 标题栏
private ImageButton mBackup;
private ImageButton mRight;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_about_app);
		initHead();
		TextView version = (TextView) findViewById(R.id.about_app_version);
		PackageInfo packageInfo = Utils.getPackageInfo(mContext);
		// If the package info can't be read, the version view keeps whatever text the layout gives
		// it.
		if (packageInfo != null) {
			version.setText("当前版本为：" + packageInfo.versionName);
		}
	}
	private void initHead() {
		mBackup = (ImageButton) findViewById(R.id.top_btn_left);
		mRight = (ImageButton) findViewById(R.id.top_btn_right);
		mRight.setVisibility(View.GONE);
		mBackup.setOnClickListener(this);
		TextView mTitle = (TextView) findViewById(R.id.top_title);
		mTitle.setText(R.string.settings_about_anz);
	}
	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so any other id falls through and
		// does nothing.
		switch (v.getId()) {
		case R.id.top_btn_left:
			finish();
			break;
		}
		
	}
}
