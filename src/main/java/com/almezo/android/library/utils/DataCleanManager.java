/*
 * Measures and deletes the app's cache directories. getTotalCacheSize walks both trees
 * recursively, sums the file lengths and formats the total. The clean methods remove every entry
 * beneath a cache directory but keep the directory itself. External cache is counted or cleaned
 * only while external storage reports mounted.
 */
package com.almezo.android.library.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存清理: the app's internal and external cache directories.
 */
public class DataCleanManager {

    /**
     * Size of the internal plus external cache, e.g. "0.0KB", "1.2MB".
     */
    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        if (isExternalMounted()) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(size);
    }

    // 清除内部缓存 /data/data/<package>/cache
    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    // 清除外部缓存 /sdcard/Android/data/<package>/cache
    public static void cleanExternalCache(Context context) {
        if (isExternalMounted()) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    private static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null or missing path counts 0, a file counts its length, and a directory is the sum of its
     * children; a listing that fails counts 0.
     */
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are emptied first because File.delete fails on a non-empty directory;
                // failed deletes are ignored.
                deleteContents(child);
                child.delete();
            }
        }
    }

    /**
     * Example: 1536 bytes gives "1.5KB", and 1048576 gives kiloByte 1024, which is not below 1024,
     * so "1.0MB".
     */
    private static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1024) {
            return format(kiloByte) + "KB";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1024) {
            return format(megaByte) + "MB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1024) {
            return format(gigaByte) + "GB";
        }
        return format(gigaByte / 1024) + "TB";
    }

    private static String format(double value) {
        // Rounds half up to one decimal, for example 1.25 gives "1.3".
        return new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
