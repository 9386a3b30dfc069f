package com.almezo.android.library.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtil {

    /**
     * Formats millis with the pattern, e.g. 59000 with "ss秒后重试" gives "59秒后重试".
     */
    public static String getTime2String(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
