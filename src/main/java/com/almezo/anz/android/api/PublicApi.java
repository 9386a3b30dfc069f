/*
 * Static helpers that build URLs or JSON bodies for area lookups, credit counts and records, order
 * lists and details, order operations and order pay types, then queue them on the shared
 * RequestManager with the caller's ResponseCallBack. Paged lists share one scheme: a page of -1
 * sends no page_start, otherwise page_start is page times Config.PAGE_SIZE, and page_step is
 * always Config.PAGE_SIZE.
 */
package com.almezo.anz.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.almezo.android.library.network.JSONArrayRequest;
import com.almezo.android.library.network.JSONRequest;
import com.almezo.android.library.network.RequestManager;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.model.BuyAgainGoods;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicApi extends BaseApi {
    public PublicApi(Context mContext) {
        super(mContext);
    }

    /**
     * A null or empty id requests Config.GET_GEO itself; otherwise the id is appended directly,
     * and the reply is parsed as a JSON array rather than an object.
     */
    public static void getArea(Context context, String id, ResponseCallBack<JSONArray> callBack) {
        String url = Config.GET_GEO;
        if (!TextUtils.isEmpty(id)) {
            url += id;
        }
        JSONArrayRequest request = new JSONArrayRequest(Request.Method.GET, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getCreditCount(Context context, ResponseCallBack<JSONObject> callBack) {

        JSONRequest request = new JSONRequest(Request.Method.GET,
                Config.GET_CREDITCOUNT, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getCreditInfo(Context context, long status, long currentPage,
            ResponseCallBack<JSONObject> callBack) {
        // Credit records are filtered by creditStatus, using the same paging scheme as the other
        // lists.
        String url = Config.GET_CREDITINFO + "?creditStatus=" + status;
        if (currentPage != -1) {
            url += "&page_start=" + currentPage * Config.PAGE_SIZE;
        }
        url += "&page_step=" + Config.PAGE_SIZE;
        JSONRequest request = new JSONRequest(Request.Method.GET, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getOrders(Context context, long status, long currentPage,
            ResponseCallBack<JSONObject> callBack) {
        String url;
        // The default status sends no order_status filter, leaving the URL ending in "?" so the
        // next parameter yields "?&page_start=". Shipped also asks for unfilled orders as a
        // comma-separated pair, and any other status is sent alone.
        if (status == Config.ORDER_DEFAULT_STATUS) {
            url = Config.GET_ORDERS + "?";
        } else if (status == Config.ORDER_STATUS_SHIPPED) {
            url = Config.GET_ORDERS + "?order_status=" + status + "," + Config.ORDER_STATUS_UNFILLED;
        } else {
            url = Config.GET_ORDERS + "?order_status=" + status;
        }
        if (currentPage != -1) {
            url += "&page_start=" + currentPage * Config.PAGE_SIZE;
        }
        url += "&page_step=" + Config.PAGE_SIZE;
        JSONRequest request = new JSONRequest(Request.Method.GET, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getOrder(Context context, long id, ResponseCallBack<JSONObject> callBack) {
        // The id travels both in the path and in a params map handed to JSONRequest alongside the
        // GET.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(id));
        String url = Config.GET_ORDER + id;
        JSONRequest request = new JSONRequest(Request.Method.GET, url, params, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void operateOrder(Context context, long id, ArrayList<BuyAgainGoods> goods,
            int op, long order_num, String status, ResponseCallBack<JSONObject> callBack) {
        // Builds a JSON body where op and order_num are always present and the rest are optional:
        // bank_id is left out for -1, goods for null and value for a null or empty status, so only
        // fields the caller supplied are sent.
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("op", op);
        parameters.put("order_num", order_num);
        if (id != -1) {
            parameters.put("bank_id", id);
        }
        if (goods != null) {
            parameters.put("goods", goods);
        }
        if (!TextUtils.isEmpty(status)) {
            parameters.put("value", status);
        }
        String body = JsonUtils.toJson(parameters);
        // Order operations go out as PUT to Config.OPERATE_ORDER; addOrder in ShopApi posts to the
        // same URL.
        JSONRequest request = new JSONRequest(Request.Method.PUT,
                Config.OPERATE_ORDER, body, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());

    }

    public static void getOrderPayType(Context context, int pay_type, long seller_id,
            ResponseCallBack<JSONObject> callBack) {
        String url;
        // A pay_type of -1 omits the id filter, giving "?&seller_id=..."; seller_id is always
        // sent.
        if (pay_type == -1) {
            url = Config.GET_ORDER_PAY_TYPE + "?";
        } else {
            url = Config.GET_ORDER_PAY_TYPE + "?id=" + pay_type;
        }
        url += "&seller_id=" + seller_id;
        JSONRequest request = new JSONRequest(Request.Method.GET, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }
}
