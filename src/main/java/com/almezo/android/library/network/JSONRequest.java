/*
 * Volley request that expects a JSON object reply, built through BaseRequest from a JSON string
 * body, form params, or neither. getBodyContentType picks the content type from whichever of
 * mParams or mRequestBody is filled. parseNetworkResponse decodes the reply into a JSONObject,
 * giving null for an empty body and a ParseError for text that is not an object.
 */
package com.almezo.android.library.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json请求
 */
public class JSONRequest extends BaseRequest<JSONObject> {

    public JSONRequest(String url, String jsonRequest, ResponseCallBack<JSONObject> listener) {
        super(url, jsonRequest, listener);
    }

    public JSONRequest(int method, String url, ResponseCallBack<JSONObject> listener) {
        super(method, url, null, null, null, listener);
    }

    public JSONRequest(String url, HashMap<String, String> params, ResponseCallBack<JSONObject> listener) {
        // Params given without an explicit method default to POST.
        super(Method.POST, url, null, params, null, listener);
    }

    public JSONRequest(int method, String url, HashMap<String, String> params, ResponseCallBack<JSONObject> listener) {
        super(method, url, null, params, null, listener);
    }

    public JSONRequest(int method, String url, String jsonRequest, ResponseCallBack<JSONObject> listener) {
        super(method, url, null, null, jsonRequest, listener);
    }

    @Override
    public String getBodyContentType() {
        // Params win over a body: params {a=1} with body "{}" give form-urlencoded, no params with
        // body "{}" give JSON, and with neither the superclass decides.
        if (mParams != null && mParams.size() > 0) {
            return String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");
        } else if (mRequestBody != null && !"".equals(mRequestBody)) {
            return String.format("application/json; charset=%s", "utf-8");
        } else {
            return super.getBodyContentType();
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // The superclass result is discarded; only the response built below is returned.
        super.parseNetworkResponse(response);
        Response<JSONObject> parsedResponse;
        try {
            // A header without a charset falls back to utf-8, as in JSONArrayRequest.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // An empty body succeeds with a null object, so onResponse must accept null.
            if (TextUtils.isEmpty(jsonString)) {
                parsedResponse = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                parsedResponse = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            parsedResponse = Response.error(new ParseError(e));
        } catch (JSONException je) {
            parsedResponse = Response.error(new ParseError(je));
        }
        return parsedResponse;
    }

}
