/*
 * Serves as both the Volley success and error listener; only onResponse is required, and the error
 * and loading hooks do nothing by default.
 */
package com.almezo.android.library.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class ResponseCallBack<T> implements Response.Listener<T>, Response.ErrorListener {

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public abstract void onResponse(T t);

    public void onLoading() {
    }
}
