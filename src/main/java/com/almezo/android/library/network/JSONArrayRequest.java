/*
 * Volley request that expects a JSON array reply. The constructors pass URL, method, headers,
 * params and body straight to BaseRequest, and the body is always labelled as UTF-8 JSON.
 * parseNetworkResponse turns the raw bytes into a JSONArray, and parsing failures become
 * ParseError responses, which Volley routes to the error listener rather than onResponse.
 */
package com.almezo.android.library.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * json数组请求
 */
public class JSONArrayRequest extends BaseRequest<JSONArray> {

    public JSONArrayRequest(String url, HashMap<String, String> headers, String requestBody, ResponseCallBack<JSONArray> listener) {
        super(url, headers, requestBody, listener);
    }

    /**
     * Only method and URL are given; headers, params and body go to BaseRequest as null.
     */
    public JSONArrayRequest(int method, String url, ResponseCallBack<JSONArray> listener) {
        super(method, url, null, null, null, listener);
    }

    public JSONArrayRequest(String url, HashMap<String, String> headers, HashMap<String, String> params, String requestBody
            , ResponseCallBack<JSONArray> listener) {
        super(url, headers, params, requestBody, listener);
    }

    public JSONArrayRequest(int method, String url, HashMap<String, String> headers, HashMap<String, String> params, String requestBody
            , ResponseCallBack<JSONArray> listener) {
        super(method, url, headers, params, requestBody, listener);
    }

    @Override
    public String getBodyContentType() {
        return String.format("application/json; charset=%s", "utf-8");
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> parsedResponse;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The body must hold a JSON array: "[1,2]" yields a two-element array, while "{}" or
            // an empty body throws JSONException and becomes a ParseError.
            parsedResponse = Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            parsedResponse = Response.error(new ParseError(e));
        } catch (JSONException je) {
            parsedResponse = Response.error(new ParseError(je));
        }
        return parsedResponse;
    }

}
