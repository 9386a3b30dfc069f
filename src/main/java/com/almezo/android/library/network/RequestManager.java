package com.almezo.android.library.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.charset.Charset;

/**
 * 请求管理: one Volley queue for the application. Every URL is pointed at the server named by the
 * string resource "server_address" (scheme://host:port replaced, path and query kept).
 */
public class RequestManager {

    private static RequestManager sInstance;

    private final Context mContext;
    private final RequestQueue mRequestQueue;

    private RequestManager(Context appContext) {
        mContext = appContext;
        // Normally BaseApplication has installed the cookie store already.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
        final String server = getServerAddress(appContext);
        mRequestQueue = Volley.newRequestQueue(appContext, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return RequestManager.rewriteUrl(server, originalUrl);
            }
        }));
    }

    /**
     * The queue is made again when the application context changes (a new application object).
     */
    public static synchronized RequestManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            if (sInstance != null) {
                sInstance.mRequestQueue.stop();
            }
            sInstance = new RequestManager(appContext);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request, Object tag) {
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    public void cancelRequests(Object tag) {
        if (tag != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * The url with its scheme://host:port replaced by the "server_address" setting, for loads made
     * outside Volley.
     */
    public static String rewriteUrl(Context context, String url) {
        return rewriteUrl(getServerAddress(context), url);
    }

    private static String getServerAddress(Context context) {
        int id = context.getResources().getIdentifier("server_address", "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        String server = context.getString(id).trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    private static String rewriteUrl(String server, String url) {
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd <= 0) {
            return url;
        }
        String scheme = url.substring(0, schemeEnd);
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return url;
        }
        int hostStart = schemeEnd + 3;
        int hostEnd = url.length();
        for (int i = hostStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                hostEnd = i;
                break;
            }
        }
        // Android's HTTP stack percent-encodes what is not plain ASCII, the JVM's does not.
        StringBuilder rewritten = new StringBuilder(server);
        for (byte b : url.substring(hostEnd).getBytes(Charset.forName("UTF-8"))) {
            if (b > 0x20 && b < 0x7f) {
                rewritten.append((char) b);
            } else {
                rewritten.append(String.format("%%%02X", b & 0xff));
            }
        }
        return rewritten.toString();
    }
}
