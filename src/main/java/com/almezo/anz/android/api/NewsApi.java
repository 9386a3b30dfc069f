/*
 * Static helpers that queue Volley GET requests for news categories, paged news lists and single
 * news items on the shared RequestManager, each delivering the parsed JSON object to the caller's
 * ResponseCallBack; the instance constructor only passes the Context up to BaseApi.
 */
package com.almezo.anz.android.api;

import android.content.Context;

import com.android.volley.Request;
import com.almezo.android.library.network.JSONRequest;
import com.almezo.android.library.network.RequestManager;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.anz.android.Config;

import org.json.JSONObject;

public class NewsApi extends BaseApi {

    public NewsApi(Context context) {
        super(context);
    }

    public static void getNewsType(Context context, ResponseCallBack<JSONObject> callBack) {
        JSONRequest request = new JSONRequest(Request.Method.GET,
                Config.GET_NEWS_TYPE, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getNewsList(Context context, long news_type_id, int currentPage,
            ResponseCallBack<JSONObject> callBack) {
        String url = Config.GET_NEWS_LIST + "?news_type_id=" + news_type_id;
        // A page of -1 sends no page_start at all; otherwise the offset is page times
        // Config.PAGE_SIZE, e.g. page 2 with a size of 10 gives page_start=20, while page_step is
        // always sent.
        if (currentPage != -1) {
            url += "&page_start=" + currentPage * Config.PAGE_SIZE;
        }
        url += "&page_step=" + Config.PAGE_SIZE;
        JSONRequest request = new JSONRequest(Request.Method.GET, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getNewsDetail(Context context, long id, ResponseCallBack<JSONObject> callBack) {
        // The id is appended straight onto the detail URL with no separator added here.
        String url = Config.GET_NEWS_DETAIL + id;
        JSONRequest request = new JSONRequest(Request.Method.GET, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }
}
