/*
 * Trims the string and matches it against one precompiled pattern: a 1, a digit 3 to 9, then nine
 * digits; null gives false.
 */
package com.almezo.android.library.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Mainland mobile number: 11 digits starting 13-19.
     */
    public static boolean isMobileNo(String mobile) {
        return mobile != null && MOBILE.matcher(mobile.trim()).matches();
    }
}
