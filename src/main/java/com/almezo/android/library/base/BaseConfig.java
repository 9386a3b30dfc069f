/*
 * Shared library constants: DEBUG parses "true" and so is true, and CONNECTION_TIMEOUT and
 * SO_TIMEOUT evaluate to 10000 and 30000.
 */
package com.almezo.android.library.base;

/**
 * 基本配置
 */
public class BaseConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    // cookie
    public static final String Cookies = "cookies";

    public static final String CACHE_ROOT = "/temp/";
    public static final String CACHE_FILEDIR_PIC = CACHE_ROOT + "pic/";
    public static final int w = 180;
    public static final int h = 180;

    public static final int CONNECTION_TIMEOUT = 1000 * 10;
    public static final int SO_TIMEOUT = 1000 * 30;

    /**
     * Unlike the other fields these are not final, so any code can change them at runtime.
     */
    public static int aspectX = 1;
    public static int aspectY = 1;

}
