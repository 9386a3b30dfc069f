/*
 * Shows the usage instructions page in a WebView, loading Config.USE_INSTRUCTION after
 * RequestManager.rewriteUrl adjusts it. Links stay inside the WebView. Both the top-left button
 * and the system back key step back through the WebView history first, and close the screen only
 * when there is no page left to go back to.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.RequestManager;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;

/**
 * 描述: 使用说明
 */
public class UseInstructionsActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBackup;
    private ImageButton mRight;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_use_instructions);
        initHead();

        mWebView = (WebView) findViewById(R.id.use_instruction_web);
        // The address is passed through rewriteUrl before loading rather than used as written.
        mWebView.loadUrl(RequestManager.rewriteUrl(this, Config.USE_INSTRUCTION));
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // let the WebView itself load every link
                return false;
            }
        });

    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mBackup.setOnClickListener(this);
        // No right-hand action on this screen, so that button is hidden.
        mRight.setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText(R.string.user_instructions);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                // This mirrors onBackPressed so that the on-screen back button and the system back
                // key behave the same way.
                if(mWebView.canGoBack()){
                    mWebView.goBack();
                }else{
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if(mWebView.canGoBack()){
            mWebView.goBack();
        }else{
            super.onBackPressed();
        }
    }
}
