/*
 * Turns a Volley error into a short Chinese message for display, testing its type in a fixed order
 * where the first match wins.
 */
package com.almezo.android.library.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class VolleyErrorHelper {

    public static String getMessage(Object error) {
        if (error instanceof TimeoutError) {
            return "连接或响应超时";
        } else if (error instanceof ParseError) {
            return "数据解析错误";
        } else if (error instanceof ServerError || error instanceof AuthFailureError) {
            // Server and auth failures add the HTTP status when a response exists; for example,
            // status 500 gives the server-error text followed by 500.
            VolleyError e = (VolleyError) error;
            NetworkResponse response = e.networkResponse;
            if (response == null) {
                return "服务器错误：未知";
            } else {
                return "服务器错误：" + response.statusCode;
            }
        } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
            return "网络连接不可用";
        } else if (error instanceof VolleyError) {
            VolleyError e = (VolleyError) error;
            // Concatenating with an empty string turns a null message into the text "null".
            return "" + e.getMessage();
        } else {
            return "其他未知错误";
        }
    }

}
