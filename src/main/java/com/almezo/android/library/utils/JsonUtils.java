/*
 * Converts between objects and JSON through one shared Gson instance that writes null fields
 * instead of omitting them.
 */
package com.almezo.android.library.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class JsonUtils {

    private final static Gson gson = new GsonBuilder().serializeNulls().create();

    public static String toJson(Object src) {
        // A JSONObject is returned as its own toString text rather than being run through Gson
        // reflection.
        if (src instanceof JSONObject) {
            return src.toString();
        }
        return gson.toJson(src);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        T result = null;
        try {
            result = gson.fromJson(json, typeOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        T result = null;
        try {
            result = gson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
