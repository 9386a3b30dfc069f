package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almezo.android.library.base.BaseActivity;
import com.almezo.anz.android.R;

/**
 * 描述: 网页（用户协议）
 * <p>
 * Shows the HTML passed in {@link #KEY_DATA}, with {@link #KEY_URL} as its base address; with no
 * HTML it loads the page at {@link #KEY_URL}.
 */
public class CustomWebActivity extends BaseActivity implements View.OnClickListener {

    /** String extra: the address of the page, also the base address of the HTML. */
    public static final String KEY_URL = "USER_AGREEMENT_KEY_URL";
    /** String extra: the HTML to show. */
    public static final String KEY_DATA = "USER_AGREEMENT_KEY_DATA";

    private ImageButton mBackup;
    private ImageButton mRight;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_custom_web);
        initHead();

        mWebView = (WebView) findViewById(R.id.custom_web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links open inside this page
                return false;
            }
        });

        Bundle data = getIntent().getExtras();
        String url = data == null ? null : data.getString(KEY_URL);
        String html = data == null ? null : data.getString(KEY_DATA);
        if (!TextUtils.isEmpty(html)) {
            mWebView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mBackup.setOnClickListener(this);
        mRight.setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText("用户协议");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // A WebView is detached before it is destroyed.
            if (mWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
