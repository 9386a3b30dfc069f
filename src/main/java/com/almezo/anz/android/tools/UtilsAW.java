/*
 * Static helpers that check phone strings, test strings for emptiness, look up resource ids by
 * field name and read assets as UTF-8 text, returning false, 0 or an empty string instead of
 * throwing.
 */
package com.almezo.anz.android.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.regex.Pattern;

/**
 * 工具类
 */
public class UtilsAW {

    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Mainland mobile number: 11 digits starting 13-19.
     */
    public static boolean isCorrectPhone(String phone) {
        // Spaces around the value are trimmed before matching, so an 11-digit string starting 15
        // passes even when padded. A string starting 12, or one with 10 digits, fails.
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The resource id named name in an R class such as R.drawable.class, or 0.
     */
    public static int getResId(String name, Class<?> rClass) {
        try {
            Field field = rClass.getField(name);
            // getInt(null) reads the static field; a missing name or a non-int field lands in the
            // catch and yields 0.
            return field.getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The asset's text (utf-8), or "" when it cannot be read.
     */
    public static String getFromAssets(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding only after every byte is read keeps a multibyte character split across two
            // buffers intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
