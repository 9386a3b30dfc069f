/*
 * Static helpers for the shopping flow: goods totals, listings, categories and details, the cart,
 * order creation, payment options, paying and seller info. Each builds a URL or body and queues a
 * Volley request on the shared RequestManager; StringRequest calls hand the raw text to the
 * callback with a separate error listener, while JSONRequest calls deliver a JSON object to the
 * ResponseCallBack. Cart add, edit and read all target Config.CART, differing only by POST, PUT
 * and GET.
 */
package com.almezo.anz.android.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.almezo.android.library.network.JSONRequest;
import com.almezo.android.library.network.RequestManager;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;

import java.util.HashMap;

import org.json.JSONObject;

public class ShopApi extends BaseApi {

    public ShopApi(Context mContext) {
        super(mContext);
    }

    public static void getTotal(Context context, final ResponseCallBack<String> callBack,
            Response.ErrorListener errorListener) {
        // The callback serves as the Volley success listener for the raw response string, and
        // failures go to errorListener.
        StringRequest request = new StringRequest(Request.Method.GET,
                Config.GET_TOTAL, callBack, errorListener);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getGoodsList(Context context, int currentPage, String sort_type, String sort,
            String sort_style, String parent_category_id, String category_id, int page_step,
            String goods_name, ResponseCallBack<JSONObject> callBack) {
        // Unlike the other lists, paging always sends page_start and uses the caller's page_step,
        // e.g. page 3 with a step of 20 gives page_start=60; there is no -1 case.
        String url = Config.GET_GOODS_LIST + "?page_start=" + currentPage * page_step;
        url += "&page_step=" + page_step;

        // Every string filter must be non-null, since length() is called on each; an empty string
        // simply leaves that parameter out.
        if (sort_type.length() > 0) {
            url += "&sort_type=" + sort_type;
        }
        if (sort.length() > 0) {
            url += "&sort=" + sort;
        }
        if (sort_style.length() > 0) {
            url += "&sort_style=" + sort_style;
        }

        if (parent_category_id.length() > 0) {
            url += "&parent_category_id=" + parent_category_id;
        }

        if (category_id.length() > 0) {
            url += "&category_id=" + category_id;
        }
        if (goods_name.length() > 0) {
            // Only the search text is URL-encoded; the sort and category values are appended as
            // given.
            url += "&goods_name=" + Uri.encode(goods_name);
        }

        JSONRequest request = new JSONRequest(Request.Method.GET, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getCategory(Context context, final ResponseCallBack<String> callBack,
            Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(Request.Method.GET,
                Config.GET_GOODS_CATEGORY, callBack, errorListener);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getGoodsDetail(Context context, String id,
            final ResponseCallBack<String> callBack, Response.ErrorListener errorListener) {
        // The detail URL is built from Config.BASEURL and a literal path, with the id appended
        // unencoded.
        String detailUrl = Config.BASEURL + "/buyer/goods/" + id;
        StringRequest request = new StringRequest(Request.Method.GET, detailUrl, callBack,
                errorListener);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void addToCart(Context context, String paraBody,
                                         ResponseCallBack<JSONObject> callBack) {
        // paraBody is sent unchanged as the POST body, so the caller supplies the already
        // serialized content.
        JSONRequest request = new JSONRequest(Request.Method.POST,
                Config.CART, paraBody, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getCartCount(Context context, ResponseCallBack<JSONObject> callBack) {
        JSONRequest request = new JSONRequest(Request.Method.GET,
                Config.CART_COUNT, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getCart(Context context, final ResponseCallBack<String> callBack,
                               Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(Request.Method.GET,
                Config.CART, callBack, errorListener);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void editCart(Context context, String paraBody,
                                ResponseCallBack<JSONObject> callBack) {
        // Edits use the same cart URL and caller-built body as addToCart, with PUT instead of
        // POST.
        JSONRequest request = new JSONRequest(Request.Method.PUT,
                Config.CART, paraBody, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void deleteCart(Context context, long id, ResponseCallBack<JSONObject> callBack) {
        // Deleting targets the cart URL under Config.BASEURL with the item id appended, as a
        // DELETE without a body.
        String url = Config.BASEURL + "/buyer/cart/" + id;
        JSONRequest request = new JSONRequest(Request.Method.DELETE, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void addOrder(Context context, int seller_id, String cart_list,
                                long buyer_receive_id, ResponseCallBack<JSONObject> callBack) {
        // cart_list is passed as a single string value, not a list, and the three fields are
        // serialized by JsonUtils into a POST body for Config.OPERATE_ORDER, the URL operateOrder
        // updates with PUT.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("seller_id", seller_id);
        parameters.put("cart_list", cart_list);
        parameters.put("buyer_receive_id", buyer_receive_id);
        JSONRequest request = new JSONRequest(Request.Method.POST,
                Config.OPERATE_ORDER, JsonUtils.toJson(parameters), callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getPayment(Context context, long seller_id,
                                  ResponseCallBack<JSONObject> callBack) {
        // Payment options are looked up per seller through a seller_id query parameter.
        String url = Config.GET_PAYMENT + "?seller_id=" + seller_id;
        JSONRequest request = new JSONRequest(Request.Method.GET, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void pay(Context context, String order_num, int bank_id, int pay,
                           ResponseCallBack<JSONObject> callBack) {
        // Paying is an order operation with op fixed to Config.OPERATE_ORDER_TYPE_PAYTYPE and the
        // chosen pay type as value; bank_id is omitted when it is -1, matching operateOrder's
        // handling.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("order_num", order_num);
        parameters.put("op", Config.OPERATE_ORDER_TYPE_PAYTYPE);
        if (bank_id != -1) {
            parameters.put("bank_id", bank_id);
        }
        parameters.put("value", pay);
        String body = JsonUtils.toJson(parameters);
        JSONRequest request = new JSONRequest(Request.Method.PUT,
                Config.OPERATE_ORDER, body, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }

    public static void getSeller(Context context, int seller_id,
                                 ResponseCallBack<JSONObject> callBack) {
        // The seller query parameter is spelled sellerId here, unlike the seller_id used by the
        // other seller-scoped calls.
        String url = Config.GET_CART_SELLER + "?sellerId=" + seller_id;
        JSONRequest request = new JSONRequest(Request.Method.GET, url, callBack);
        RequestManager.getInstance(context).addToRequestQueue(request,
                context.getApplicationContext());
    }
}
