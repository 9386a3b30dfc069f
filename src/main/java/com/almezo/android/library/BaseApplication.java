package com.almezo.android.library;

import android.app.Application;
import android.net.Uri;

import com.almezo.android.library.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;

/**
 * Application base: keeps the session cookie for every HttpURLConnection and sets up the image
 * loaders so their requests go to the configured server too.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 保存cookie: the session cookie set by /login is sent again with every later request
        // (Volley's HurlStack, image loaders). A new store per application start.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        // 初始化ImageLoader; image URLs are rewritten to the server like every other request.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new BaseImageDownloader(this) {
                    @Override
                    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
                        return super.createConnection(RequestManager.rewriteUrl(context, url), extra);
                    }
                }).build();
        ImageLoader.getInstance().init(config);

        // Picasso.with(...) uses this instance; it can only be set once per process.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new UrlConnectionDownloader(this) {
                @Override
                protected HttpURLConnection openConnection(Uri path) throws IOException {
                    return super.openConnection(Uri.parse(RequestManager.rewriteUrl(BaseApplication.this, path.toString())));
                }
            }).build());
        } catch (IllegalStateException e) {
            // already set
        }
    }
}
