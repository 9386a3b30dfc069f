/*
 * Hosts four tab fragments in one container and switches between them with a bottom RadioGroup,
 * showing one and hiding the other three rather than replacing them. Each fragment is added only
 * once; after the activity is recreated, existing ones are found again by tag. On start, if the
 * auto-update preference is on (it defaults to true), no download is running and the network is
 * Wi-Fi, it asks the server for a newer version. If one exists it offers to install an already
 * downloaded APK or to start UpdateService. A shared-preference listener keeps a small badge in
 * step with KEY_SHOW_MASK; it is registered in onCreate and removed in onDestroy. onNewIntent
 * turns action strings into tab changes.
 */
package com.almezo.anz.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.ExitUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.fragment.FindFragment;
import com.almezo.anz.android.fragment.HomeFragment;
import com.almezo.anz.android.fragment.ProductFragment;
import com.almezo.anz.android.fragment.UserFragment;
import com.almezo.anz.android.service.UpdateService;
import com.almezo.anz.android.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页/主Activity
 */

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private RadioGroup mGroup;

    private static final String TAG_HomeFragment = "HomeFragment";
    private static final String TAG_ProductFragment = "ProductFragment";
    private static final String TAG_FindFragment = "FindFragment";
    private static final String TAG_UserFragment = "UserFragment";

    private HomeFragment mHomeFragment;
    private ProductFragment mProductFragment;
    private FindFragment mFindFragment;
    private UserFragment mUserFragment;

    private FragmentManager mFragmentManager;
    private ImageView mMark;

    /**
     * 控制是否显示小标记
     */
    public static final String KEY_SHOW_MASK="KEY_SHOW_MASK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_activity_main);

        mFragmentManager = getSupportFragmentManager();

        // A non-null saved state means the FragmentManager has already restored the fragments it
        // held. Finding them by tag here stops initView from adding a second copy of each.
        if (null != savedInstanceState) {
            mHomeFragment = (HomeFragment) mFragmentManager.findFragmentByTag(TAG_HomeFragment);
            mProductFragment = (ProductFragment) mFragmentManager.findFragmentByTag(TAG_ProductFragment);
            mFindFragment = (FindFragment) mFragmentManager.findFragmentByTag(TAG_FindFragment);
            mUserFragment = (UserFragment) mFragmentManager.findFragmentByTag(TAG_UserFragment);

        }

        // This must follow the tag lookup, because initView only creates the fragments that are
        // still null.
        initView();
        
        // The preference defaults to true, so the check runs until the user turns it off.
        boolean isAutoUpdate=DefaultPreference.getBoolean(mContext, Config.KEY_WIFI_AUTO_UPDATE, true);
        if (isAutoUpdate) {
        	// 不是正在下载,并且在WIFI环境,检查是否升级
        	if (!Utils.getDownloadStatusIsDownloading(this)
        			&&Utils.getNetworkTypeIsWifi(this)) {
        		
        	    // 检查新版本
        		checkNewVersion();
			}
		}
        
        SharedPreferences pre=Utils.getSharedPreference(mContext);
        // This listener drives the badge. It stays registered until onDestroy removes it.
        pre.registerOnSharedPreferenceChangeListener(this);
    }

	/**
     * 检查新版本
     */
    private void checkNewVersion() { 	
    	// Without package info there is no version name to send, so no check is made.
    	PackageInfo pi = Utils.getPackageInfo(this);
    	if (pi!=null) {
    		String version=pi.versionName;   		
    	   	 UserApi.getVersion(MainActivity.this, version, new ResponseCallBack<JSONObject>(){

    	            @Override
    	            public void onResponse(JSONObject response)
    	            {

    	                if(response != null )
    	                {
    	              	  try {
    	              		
                              // "version_code" is read as a flag. With 0 only "message" is read;
                              // with 1 updateApp is called with the returned url; any other value
                              // does nothing. A missing key throws a JSONException, which is only
                              // printed.
                              int flag = response.getInt("version_code");

                              String message = "";
                              if (flag == 0) {
                                  message = response.getString("message");
                              } else if (flag == 1) {
                                  // Application need update.
                                  //提示升级应用
                                  String url = response.getString("url");

                                  String content = response.getString("content");
                                  message = response.getString("message");

                                  updateApp(url);
                              }
    						
    						
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    	                	
    	                }
    					
    				}

    	   		 @Override
    	            public void onErrorResponse(VolleyError error) {
    	                String message = VolleyErrorHelper.getMessage(error);
    	                // This request has no onLoading override, so there is no progress dialog
    	                // to close; only a toast is shown.
    	                AlertUtil.showToast(MainActivity.this, message);
    	            }
        	});
		}
	}
    
    private void updateApp(final String url) {
      new AlertDialog.Builder(this).setMessage("检测到应用有新版本，是否更新？")
                                   .setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                	
                                                	// 如果下载文件存在,直接安装
                                            		String appUrl=Utils.getDownloadFile(mContext);
                                            		if (!TextUtils.isEmpty(appUrl)) {
                                            			Utils.installAPK(mContext,appUrl);
													}else {
														Intent intent = new Intent(mContext, UpdateService.class);
                                                        // The operate type tells UpdateService to start a
                                                        // download, and the URL tells it what to fetch.
                                                        int operateType = Config.UPDATE_DOWNLOAD_OPERATE_STRAT;//开始下载
                                                        intent.putExtra(Config.UPDATE_DOWNLOAD_OPERATE_TYPE, operateType);
                                                        intent.putExtra(Config.KEY_UPDATE_DOWNLOAD_URL, url);
                                                        mContext.startService(intent);
													}

                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton(R.string.dialog_btn_cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cancelling only closes the dialog. The check runs
                                                    // again on the next start that meets the conditions.
                                                    dialog.cancel();

                                                }
                                            }).create().show();
    }

    private void initView() {
        mGroup = (RadioGroup) findViewById(R.id.layout_botttom);
        mGroup.setOnCheckedChangeListener(this);

        // All four fragments go into the same layout_main_content container, each in its own
        // committed transaction. Restored fragments are skipped.
        if (null == mHomeFragment) {
            mHomeFragment = new HomeFragment();
            mFragmentManager.beginTransaction().
                    add(R.id.layout_main_content, mHomeFragment, TAG_HomeFragment).commit();
        }
        if (null == mProductFragment) {
            mProductFragment = new ProductFragment();
            mFragmentManager.beginTransaction().
                    add(R.id.layout_main_content, mProductFragment, TAG_ProductFragment).commit();
        }
        if (null == mFindFragment) {
            mFindFragment = new FindFragment();
            mFragmentManager.beginTransaction().
                    add(R.id.layout_main_content, mFindFragment, TAG_FindFragment).commit();
        }
        if (null == mUserFragment) {
            mUserFragment = new UserFragment();
            mFragmentManager.beginTransaction().
                    add(R.id.layout_main_content, mUserFragment, TAG_UserFragment).commit();
        }

        // The listener is already set, so checking the first button calls onCheckedChanged, which
        // shows the home fragment and hides the other three.
        mGroup.check(R.id.layout_botttom_first);
        
        // 小标记
        mMark = (ImageView) findViewById(R.id.main_bottom_mark);
        // The badge starts from the stored flag, which defaults to false. INVISIBLE hides it but
        // keeps its layout space.
        boolean showPay=Utils.getSharedPreference(mContext)
    	.getBoolean(KEY_SHOW_MASK, false);
        if (showPay) {
        	mMark.setVisibility(View.VISIBLE);
		}else {
			mMark.setVisibility(View.INVISIBLE);
		}

    }

    /**
     * Each branch shows exactly one fragment and hides the other three. An unknown tag changes
     * nothing.
     */
    private void showContent(String tagFragment) {
        if (tagFragment.equals(TAG_HomeFragment)) {
            mFragmentManager.beginTransaction().show(mHomeFragment).hide(mProductFragment).hide(mFindFragment).hide(mUserFragment)
                    .commit();
        } else if (tagFragment.equals(TAG_ProductFragment)) {
            mFragmentManager.beginTransaction().hide(mHomeFragment).show(mProductFragment).hide(mFindFragment).hide(mUserFragment)
                    .commit();
        } else if (tagFragment.equals(TAG_FindFragment)) {
            mFragmentManager.beginTransaction().hide(mHomeFragment).hide(mProductFragment).show(mFindFragment).hide(mUserFragment)
                    .commit();
        } else if (tagFragment.equals(TAG_UserFragment)) {
            mFragmentManager.beginTransaction().hide(mHomeFragment).hide(mProductFragment).hide(mFindFragment).show(mUserFragment)
                    .commit();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each bottom button maps to one fragment tag. Any other id is ignored.
        switch (checkedId) {
            case R.id.layout_botttom_first:
                showContent(TAG_HomeFragment);


                break;
            case R.id.layout_botttom_second:
                showContent(TAG_ProductFragment);
                break;
            case R.id.layout_botttom_third:
                showContent(TAG_FindFragment);

                break;
            case R.id.layout_botttom_fouth:
                showContent(TAG_UserFragment);
                break;

            default:
                break;

        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Only the back key's down event is intercepted. It is not passed to super, so the default
        // back handling does not begin; ExitUtil.exitShowToast decides what the press does. All
        // other events, including the back key's up event, go to super.
        if(keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN){

            /**
             * 单击返回箭头时退出时显示提示
             */
            ExitUtil.getInstance().exitShowToast(MainActivity.this);

            return false;
        }

        return super.dispatchKeyEvent(event);

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Checking a button here fires onCheckedChanged, which switches the tab. An empty or
        // unknown action leaves the current tab as it is.
        String action=intent.getAction();
        if (!TextUtils.isEmpty(action)) {
        	if (action.equals("action.shop")) {
        		mGroup.check(R.id.layout_botttom_second);
			}else if (action.equals("action.home")) {
				mGroup.check(R.id.layout_botttom_first);
			}else if (action.equals("action.find")) {
				mGroup.check(R.id.layout_botttom_third);
			}else if (action.equals("action.mine")) {
				mGroup.check(R.id.layout_botttom_fouth);
			}
		}
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate, so preference changes no longer reach this
        // finished activity.
        Utils.getSharedPreference(mContext).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /* 
     * 判断是否显示小标记
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only KEY_SHOW_MASK matters here. Its value, defaulting to false, sets the badge the same
		// way initView does: VISIBLE for true, INVISIBLE for false.
		if (key.equals(KEY_SHOW_MASK)) {
			boolean showPay=sharedPreferences.getBoolean(KEY_SHOW_MASK, false);
	        if (showPay) {
	        	mMark.setVisibility(View.VISIBLE);
			}else {
				mMark.setVisibility(View.INVISIBLE);
			}
		}
		
	}
}
