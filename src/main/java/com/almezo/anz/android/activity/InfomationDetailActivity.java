/*
 * Shows the detail page of one news item as HTML. It reads a news id from the launching intent's
 * extras, asks NewsApi for that item, and renders the item's content field inside a WebView.
 * onCreate sets up the header and the WebView before the request goes out, so the response
 * callback finds mWebView ready. A progress dialog covers the request; on a network error the
 * screen shows a toast and closes itself. Both the header back button and the system back key
 * first step back through the WebView's own history, and only close the activity when there is no
 * earlier page.
 */
package com.almezo.anz.android.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.R;
import com.almezo.anz.android.api.NewsApi;
import com.almezo.anz.android.fragment.HomeNewsFragment;
import com.almezo.anz.android.model.NewsDetailEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:新闻资讯→详情页(超链接)
 */
public class InfomationDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBackup,mRight;

    private WebView mWebView;
    /**
     * Both client objects are created with the activity and attached in initWebSettings. Their
     * overrides mostly pass straight through to the default behaviour.
     */
    private WebViewClientBase mWebViewClientBase = new WebViewClientBase();
    private WebChromeClientBase mWebChromeClientBase = new WebChromeClientBase();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_home_detail);

        initHead();
        
        initView();
        
        // This must come after initView, because the response callback loads the HTML into
        // mWebView.
        onActivityOnCreate();
    }
    
    @TargetApi(11)
	@Override
    protected void onResume() {
    	super.onResume();
    	
	    if (mWebView!=null) {
	        // Pauses and resumes the WebView together with the activity lifecycle, so page work
	        // stops while the screen is not in front.
	        mWebView.onResume();
	    }
    }
    
    @TargetApi(11)
	@Override
    protected void onPause() {
    	super.onPause();
    	
	    if (mWebView!=null) {
            mWebView.onPause();
	    }
    }

	private void onActivityOnCreate() {
		Intent intent =getIntent();
		
		Bundle bundle =intent.getExtras();
		if (bundle != null) {
			// -1 is the fallback when the extra is absent and means "no id". In that case no
			// request is sent and the page stays blank.
			final long newsId = bundle.getLong(HomeNewsFragment.CATEGORYFRAGMENT_KEY_NEWS_ID, -1);
			if (newsId!=-1) {
				// 通过ID，加载新闻详情
				NewsApi.getNewsDetail(mContext, newsId, new ResponseCallBack<JSONObject>(){

					@Override
					public void onResponse(JSONObject response) {
						   closeProgressDialog();
	                        if(response != null )
	                        {
	                      	  try {
	                      		// The item must sit under the "news" key. If the key is missing, a
	                      		// JSONException is thrown and only printed, so the page stays
	                      		// empty without any message.
	                      		JSONObject json = response.getJSONObject("news");
	                      		
	                      		NewsDetailEntity entity = JsonUtils.fromJson(json.toString(), NewsDetailEntity.class);
	                      		if (entity!=null) {
	                      				// 加载超链接
	                      				String details = entity.getContent();
	                      				// Null or empty content leaves the WebView untouched, so
	                      				// nothing is loaded.
	                      				if (!TextUtils.isEmpty(details)) {
	                      					loadWebUrl(entity.getContent());
	                      				}
	                      				
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
	                        	
	                        }
						
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						closeProgressDialog();
	                    String message = VolleyErrorHelper.getMessage(error);
	                    AlertUtil.showToast(mContext, message);
	                    
	                    // The screen closes after the toast, because there is nothing to show
	                    // without the detail.
	                    finish();
						
					}

					@Override
					public void onLoading() {
						// The dialog opened here is closed first thing in both onResponse and
						// onErrorResponse.
						showProgressDialog("", "正在加载");
						
					}
				});

			}
		}
		
	}

	private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        // Only the left back button is used in this header, and the title text is cleared.
        mRight.setVisibility(View.GONE);

        mBackup.setOnClickListener(this);
        ((TextView) findViewById(R.id.top_title)).setText("");

    }

	private void initView() {
	    mWebView = (WebView) findViewById(R.id.webView);
	    initWebSettings(mWebView);
	}

    /**
     * 初始化WebSettings
     * @param webView
     */
    private void initWebSettings(WebView webView) {
    	WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on so that scripts embedded in the server's HTML can run, and pinch
        // zoom is allowed.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);

        webView.setWebViewClient(mWebViewClientBase);
        webView.setWebChromeClient(mWebChromeClientBase);
    }
    

    /**
     * 加载详情HTML内容
     */
    private void loadWebUrl(String detailContent){
    	// The HTML is passed as data, not as a URL, with an empty base URL and an empty history
    	// URL. It is decoded as UTF-8 text/html.
    	mWebView.loadDataWithBaseURL("", detailContent, "text/html", "utf-8", "");
    }

    private void showShare() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                showShare();
                break;
            case R.id.top_btn_left:
                // Same rule as onBackPressed: step back in WebView history while possible,
                // otherwise finish.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;
        }
    }

    //WebViewClient主要帮助WebView处理各种通知、请求事件的
    private class WebViewClientBase extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load clicked links itself instead of handing them
            // to another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    //WebChromeClient是辅助WebView处理Javascript的对话框,网站图标,网站title,加载进度等
    private class WebChromeClientBase extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through WebView history first, for example after the user has followed a link
        // inside the content.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
