/*
 * Extends Volley's Request so that constructor arguments choose the method, URL, headers and body,
 * and one callback object gets the result. The shorter constructors chain down to the one that
 * takes a method, and the three shorter ones pick POST or GET for it. When a string body is given
 * it is sent as JSON; otherwise Volley form-encodes what getParams returns. Replies are decoded to
 * text, and deliverResponse reads the callback under the object's lock, so a cancel that clears it
 * first stops delivery.
 */
package com.almezo.android.library.network;

import com.almezo.android.library.base.BaseConfig;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base request carrying optional headers, form params and a string body. The callback is both the
 * listener and the error listener, and its onLoading() runs as soon as the request is made.
 * Params of a GET go into the URL's query, since Volley sends no body on GET.
 * The base parse delivers the body text, so T must be String unless a subclass parses.
 */
public abstract class BaseRequest<T> extends Request<T> {

    private static final String PROTOCOL_CHARSET = "utf-8";

    private ResponseCallBack<T> mCallBack;
    protected HashMap<String, String> mHeaders;
    protected HashMap<String, String> mParams;
    protected String mRequestBody;

    public BaseRequest(String url, String requestBody, ResponseCallBack<T> callBack) {
        this(url, null, null, requestBody, callBack);
    }

    public BaseRequest(String url, HashMap<String, String> headers, String requestBody, ResponseCallBack<T> callBack) {
        this(url, headers, null, requestBody, callBack);
    }

    /**
     * Without a method: POST when a body or params are given, else GET.
     */
    public BaseRequest(String url, HashMap<String, String> headers, HashMap<String, String> params, String requestBody,
                       ResponseCallBack<T> callBack) {
        // Only a null body counts as no body. For example, body null with params {"a":"1"} gives
        // POST, body null with params null or empty gives GET, and body "" gives POST.
        this((requestBody != null || (params != null && params.size() > 0)) ? Method.POST : Method.GET,
                url, headers, params, requestBody, callBack);
    }

    public BaseRequest(int method, String url, HashMap<String, String> headers, HashMap<String, String> params,
                       String requestBody, ResponseCallBack<T> callBack) {
        // The superclass keeps the URL given here, so GET params must be merged into it now; other
        // methods keep the params for getBody.
        super(method, method == Method.GET ? appendParams(url, params) : url, callBack);
        mCallBack = callBack;
        mHeaders = headers;
        mParams = params;
        mRequestBody = requestBody;
        // No retry: a repeated POST would submit an order twice.
        setRetryPolicy(new DefaultRetryPolicy(BaseConfig.CONNECTION_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Runs on the constructing thread before the request is ever queued, and also for a
        // request that is never added.
        if (callBack != null) {
            callBack.onLoading();
        }
    }

    // GET参数拼接到url
    private static String appendParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // An entry with a null key or value is skipped and adds no separator.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                sb.append(separator).append(URLEncoder.encode(entry.getKey(), PROTOCOL_CHARSET))
                        .append('=').append(URLEncoder.encode(entry.getValue(), PROTOCOL_CHARSET));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Returns the bare URL, dropping any pairs already appended.
            return url;
        }
        return sb.toString();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Supplied headers replace Volley's default map entirely rather than being merged into it.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // May be null; Volley's base getBody then sends no form body.
        return mParams;
    }

    @Override
    public String getBodyContentType() {
        // Chosen whenever a string body is set, whatever the string contains.
        if (mRequestBody != null) {
            return String.format("application/json; charset=%s", PROTOCOL_CHARSET);
        }
        return super.getBodyContentType();
    }

    /**
     * The string body when set, else the form-encoded params.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mRequestBody != null) {
            try {
                return mRequestBody.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException e) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET);
                return null;
            }
        }
        return super.getBody();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // Uses the charset named in the Content-Type header, or utf-8 when the header names
            // none; an unsupported name falls back to the platform default.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        // Unchecked cast: with erasure it never fails here, and a T other than String fails only
        // where the listener uses the value.
        return Response.success((T) text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(T response) {
        ResponseCallBack<T> callBack;
        // Pairs with the lock in cancel so the callback is read after any clearing.
        synchronized (this) {
            callBack = mCallBack;
        }
        if (callBack != null) {
            callBack.onResponse(response);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (this) {
            mCallBack = null;
        }
    }
}
