/*
 * Builds request parameters for the account, address, seller-binding, upload, profile and version
 * calls, and adds each request to the shared RequestManager queue; results reach the caller
 * asynchronously through its ResponseCallBack. The queue call always receives the application
 * context, not the caller's context. Most PUT calls, and addAddress, turn their map into a JSON
 * string with JsonUtils before sending it. The other calls hand the map itself to the request. The
 * logged-in user is also kept locally as JSON under the USERINFO preference key: save writes it,
 * checkLogin tests whether it is present, and getLocalUserEntity reads it back.
 */
package com.almezo.anz.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.almezo.android.library.network.JSONRequest;
import com.almezo.android.library.network.RequestManager;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.UploadRequest;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.model.UserEntity;

import java.util.HashMap;

import org.json.JSONObject;

public class UserApi extends BaseApi {

    public UserApi(Context context) {
        super(context);
    }

    /**
     * Sends the username, the password and a remember_me flag that is always the string "true"
     * (from String.valueOf(true)) as a POST parameter map.
     */
    public static void login(Context context, String userName, String passWord, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", userName);
        params.put("pwd", passWord);
        params.put("remember_me", String.valueOf(true));
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.POST, Config.LOGIN, params, callBack), context.getApplicationContext());
    }

    /**
     * Skips any filter that is null or empty, so a call with all three set to null (as
     * BuyerFragment makes) sends an empty parameter map to Config.GETUSER.
     */
    public static void getUser(Context context, String account, String id, String name, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(account))
            params.put("account", account);
        if (!TextUtils.isEmpty(id))
            params.put("id", id);
        if (!TextUtils.isEmpty(name))
            params.put("name", name);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.GET, Config.GETUSER, params, callBack), context.getApplicationContext());
    }

    /**
     * Both passwords are passed on unchanged; nothing here checks that they match.
     */
    public static void register(Context context, String userName, String passWord, String confirmPwd, String code, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", userName);
        params.put("new_pwd", passWord);
        params.put("confirm_pwd", confirmPwd);
        params.put("code", code);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.POST, Config.REGISTER, params, callBack), context.getApplicationContext());
    }


    /**
     * The map is typed Object so that id keeps its numeric long value. JsonUtils then turns the
     * map into a JSON string, which is sent as the PUT body.
     */
    public static void changePwd(Context context, long id, String oldPwd, String newPwd, String confirmPwd, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("old_pwd", oldPwd);
        params.put("new_pwd", newPwd);
        params.put("confirm_pwd", confirmPwd);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.PUT, Config.CHANGE_PWD, JsonUtils.toJson(params), callBack), context.getApplicationContext());
    }

    /**
     * op is turned into its decimal text, for example 2 becomes "2"; which op values exist is not
     * defined here.
     */
    public static void sendCode(Context context, int op, String phone, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("op", String.valueOf(op));
        params.put("phone", phone);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.POST, Config.SEND_CODE, params, callBack), context.getApplicationContext());
    }

    public static void checkCode(Context context, String phone, String code, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("code", code);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.POST, Config.CHECK_CODES, params, callBack), context.getApplicationContext());
    }

    /**
     * No parameters are sent. callBack is passed twice to StringRequest, once as the success
     * listener and once as the error listener, so one ResponseCallBack<String> object receives
     * both outcomes.
     */
    public static void logout(Context context, ResponseCallBack<String> callBack) {
        RequestManager.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.DELETE, Config.LOGOUT, callBack, callBack), context.getApplicationContext());
    }

    /**
     * Identifies the account by token instead of id and old password, and sends the map as a JSON
     * string in a PUT body.
     */
    public static void resetPwd(Context context, String token, String password, String confirmPwd, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("pwd", password);
        params.put("confirm_pwd", confirmPwd);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.PUT, Config.RESET_PWD, JsonUtils.toJson(params), callBack), context.getApplicationContext());
    }

    /**
     * 获取采购地址列表
     */
    public static void getAddresses(Context context, String id, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The address list is looked up by the buyer_id key, and the value is passed as a String.
        params.put("buyer_id", id);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.GET, Config.GET_ADDRESSES, params, callBack), context.getApplicationContext());
    }

    /**
     * 添加地址
     */
    public static void addAddress(Context context, HashMap<String, Object> hashMap, ResponseCallBack<JSONObject> callBack) {
        // Encodes in two steps. The caller's address map becomes a JSON string, that string is
        // stored under buyer_address, and the outer map is serialized again, so the address
        // arrives as a string field inside the body.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("buyer_address", JsonUtils.toJson(hashMap));
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.POST, Config.ADD_ADDRESS, JsonUtils.toJson(params), callBack), context.getApplicationContext());
    }

    /**
     * 设置默认地址
     */
    public static void setDefaultAddress(Context context, long id, ResponseCallBack<JSONObject> callBack) {
        // The id goes in both the URL and the body. For id 7, Java string concatenation gives
        // Config.SET_DEFAULT_ADDRESS + "7", and the serialized map holds id 7.
        HashMap<String, Long> params = new HashMap<String, Long>();
        params.put("id", id);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.PUT, Config.SET_DEFAULT_ADDRESS + id, JsonUtils.toJson(params), callBack), context.getApplicationContext());
    }


    /**
     * 删除地址
     */
    public static void deleteAddress(Context context, long id, ResponseCallBack<JSONObject> callBack) {
        // The id is carried only in the URL. This JSONRequest constructor takes no parameter map.
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.DELETE, Config.DELETE_ADDRESS + id, callBack), context.getApplicationContext());
    }

    /**
     * 修改地址
     */
    public static void updateAddress(Context context, long id, HashMap<String, Object> hashMap, ResponseCallBack<JSONObject> callBack) {
        // Uses the same two-step buyer_address encoding as addAddress, and adds the numeric id to
        // both the body and the URL.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("buyer_address", JsonUtils.toJson(hashMap));
        params.put("id", id);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.PUT, Config.UPDATE_ADDRESS + id, JsonUtils.toJson(params), callBack), context.getApplicationContext());
    }

    public static void getAddress(Context context, String id, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        // Unlike the calls that change an address, the id is sent as a parameter and the URL is
        // left unchanged.
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.GET, Config.GET_ADDRESS, params, callBack), context.getApplicationContext());
    }

    /**
     * 获取seller
     */
    public static void getSeller(Context context, String code, ResponseCallBack<JSONObject> callBack) {
        // The code is appended directly as the bind_code query parameter, for example "AB12" gives
        // Config.GET_SELLER + "?bind_code=AB12".
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.GET, Config.GET_SELLER + "?bind_code=" + code, callBack), context.getApplicationContext());
    }

    /**
     * 绑定seller
     */
    public static void bind(Context context, String bindId, ResponseCallBack<JSONObject> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bind_code", bindId);
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.POST, Config.BIND, params, callBack), context.getApplicationContext());
    }


    /**
     * 客户总数
     */
    public static void getTotal(Context context, ResponseCallBack<JSONObject> callBack) {
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.GET, Config.GET_TOTAL, callBack), context.getApplicationContext());
    }

    /**
     * 上传身份证照片
     */
    public static void uploadIdImg(Context context, String filePath, ResponseCallBack<String> callBack) {
        // The map value is a local file path under the id_pic key, handed to UploadRequest with a
        // String response type. uploadBusinessImg works the same way with business_pic.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id_pic", filePath);
        RequestManager.getInstance(context).addToRequestQueue(new UploadRequest<String>(Request.Method.POST, Config.UPLOAD_ID_CARD, params, callBack), context.getApplicationContext());
    }

    /**
     * 上传营业执照照片
     */
    public static void uploadBusinessImg(Context context, String filePath, ResponseCallBack<String> callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("business_pic", filePath);
        RequestManager.getInstance(context).addToRequestQueue(new UploadRequest<String>(Request.Method.POST, Config.UPLOAD_BUSINESS, params, callBack), context.getApplicationContext());
    }

    /**
     * 完善个人信息
     */
    public static void perfect(Context context, HashMap<String, String> hashMap, ResponseCallBack<JSONObject> callBack) {
        // Sends the caller's map as it is, with no wrapping. update, below, does wrap its map.
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.PUT, Config.PERFECT, hashMap, callBack), context.getApplicationContext());
    }


    public static void update(Context context, HashMap<String, String> hashMap, ResponseCallBack<JSONObject> callBack) {
        // The caller's fields are serialized into one JSON string under the user key, and that
        // outer map is serialized again for the PUT body.
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("user", JsonUtils.toJson(hashMap));
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.PUT, Config.UPDATE, JsonUtils.toJson(user), callBack), context.getApplicationContext());
    }

    public static void getVersion(Context context, String version, ResponseCallBack<JSONObject> callBack) {
        // type is always 1. For version "2.0" the URL becomes Config.GET_VERSION +
        // "?type=1&version=2.0".
        String url = Config.GET_VERSION + "?type=1";
        url += "&version=" + version;
        RequestManager.getInstance(context).addToRequestQueue(new JSONRequest(Request.Method.GET, url, callBack), context.getApplicationContext());
    }


    /**
     * Preference key holding the user JSON. BuyerFragment also removes it directly when a profile
     * fetch returns null.
     */
    public static final String USERINFO = "userinfo";

    /**
     * Any non-empty stored string counts as logged in. The server is not asked, and the JSON is
     * not checked.
     */
    public static boolean checkLogin(Context context) {
        String info = DefaultPreference.getString(context, USERINFO);
        return !TextUtils.isEmpty(info);
    }

    public static void save(Context context, UserEntity userEntity) {
        // Replaces any user JSON stored earlier.
        DefaultPreference.putString(context, USERINFO, JsonUtils.toJson(userEntity));
    }

    /**
     * Returns null when nothing is stored. Otherwise the result is whatever JsonUtils.fromJson
     * makes of the stored string.
     */
    public static UserEntity getLocalUserEntity(Context context) {
        UserEntity mUserEntity = null;
        // The preference is read twice, once inside checkLogin and once here, to get the string.
        if (checkLogin(context)) {
            String entityStr = DefaultPreference.getString(context, USERINFO);
            mUserEntity = JsonUtils.fromJson(entityStr, UserEntity.class);
        }
        return mUserEntity;
    }

}
