/*
 * Holds a Context for API subclasses and builds a base parameter map for a named method. The map
 * carries an MD5 signature of the method name plus the current millisecond timestamp, that
 * timestamp, the method name and the device identifier from Utils.terminalIMEI.
 */
package com.almezo.anz.android.api;

import android.content.Context;

import com.almezo.android.library.utils.DesUtil;
import com.almezo.anz.android.tools.Utils;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class BaseApi {
    protected Context mContext;

    public BaseApi(Context context){
        this.mContext = context;
    }

    /**
     * Hashes the method name followed directly by the timestamp, so "news" at 1234 hashes
     * "news1234"; returns an empty string if MD5 is unavailable.
     */
    private String sign(long currentTimeStamp,String method) {
        StringBuilder s = new StringBuilder();
        s.append(method).append(currentTimeStamp);
        String sign = "";
        try {
            sign = DesUtil.MD5(s.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * A null method skips the sign and timestamp entries but still stores "method" with a null
     * value.
     */
    public HashMap<String, String> getHashMap(String method) {
        HashMap<String, String> map = new HashMap<String, String>();
        if(method != null){
            long currentTimeStamp = System.currentTimeMillis();
            String sign = sign(currentTimeStamp, method);
            map.put("sign", sign);
            map.put("timestamp", String.valueOf(currentTimeStamp));
        }
        map.put("method", method);
        map.put("device_id", Utils.terminalIMEI);
        return map;
    }
}
