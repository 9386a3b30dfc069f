package com.almezo.anz.android.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.almezo.anz.android.Config;

import java.io.File;

/**
 * 工具类
 */
public class Utils {

    private static final String TAG = "Utils";

    /** Pref key (in getSharedPreference) of the downloaded update's path, set by UpdateService. */
    public static final String KEY_UPDATE_DOWNLOAD_FILE = "key_update_download_file";

    /** Pref key of the process that records a running download (a state left by a dead process is stale). */
    public static final String KEY_UPDATE_DOWNLOAD_PID = "key_update_download_pid";

    /** 设备号, sent as device_id. */
    public static String terminalIMEI;

    public static void redirect(Context context, Class<?> cls) {
        redirectAndPrameter(context, cls, null);
    }

    /**
     * Starts cls with the bundle as the intent's extras.
     */
    public static void redirectAndPrameter(Context context, Class<?> cls, Bundle bundle) {
        context.startActivity(newIntent(context, cls, bundle));
    }

    public static void redirectWithoutAnimation(Context context, Class<?> cls) {
        Intent intent = newIntent(context, cls, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    private static Intent newIntent(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    // 是否是WIFI网络
    public static boolean getNetworkTypeIsWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (SecurityException e) {
            return false;
        }
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The store for KEY_SHOW_MASK and the update download state (the default SharedPreferences).
     */
    public static SharedPreferences getSharedPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Sizes a ListView nested in a scrolling parent to the sum of its rows; a row that measures 0
     * counts as Config.KEY_ORDER_GOODS_ITEM_HEIGHT dp.
     */
    public static void setListViewHeightBasedOnChildren(Context context, ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int total = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            int height = 0;
            if (item != null) {
                if (item.getLayoutParams() == null) {
                    item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                height = item.getMeasuredHeight();
            }
            total += height > 0 ? height : dip2px(context, Config.KEY_ORDER_GOODS_ITEM_HEIGHT);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        params.height = total + listView.getDividerHeight() * Math.max(0, count - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    /**
     * This app's PackageInfo, or null.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True while UpdateService is downloading: state Config.UPDATE_DOWNLOAD_OPERATE_STRAT under
     * Config.KEY_UPDATE_REFERENCE, recorded by this process.
     */
    public static boolean getDownloadStatusIsDownloading(Context context) {
        SharedPreferences pref = getSharedPreference(context);
        return pref.getInt(Config.KEY_UPDATE_REFERENCE, -1) == Config.UPDATE_DOWNLOAD_OPERATE_STRAT
                && pref.getInt(KEY_UPDATE_DOWNLOAD_PID, Process.myPid()) == Process.myPid();
    }

    /**
     * The path of a finished update download, or "" when there is none (or it is not newer than
     * the installed version, in which case it is deleted).
     */
    public static String getDownloadFile(Context context) {
        SharedPreferences pref = getSharedPreference(context);
        if (pref.getInt(Config.KEY_UPDATE_REFERENCE, -1) != Config.UPDATE_DOWNLOAD_OPERATE_COMPLETE) {
            return "";
        }
        String path = pref.getString(KEY_UPDATE_DOWNLOAD_FILE, "");
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return "";
        }
        PackageInfo current = getPackageInfo(context);
        PackageInfo archive = null;
        try {
            archive = context.getPackageManager().getPackageArchiveInfo(path, 0);
        } catch (RuntimeException e) {
            Log.w(TAG, "read " + path, e);
        }
        if (current != null && archive != null && archive.versionCode <= current.versionCode) {
            // already installed
            new File(path).delete();
            pref.edit().remove(KEY_UPDATE_DOWNLOAD_FILE).remove(Config.KEY_UPDATE_REFERENCE).commit();
            return "";
        }
        return path;
    }

    /**
     * Asks the system to install the APK at path (ACTION_VIEW of a file:// Uri, new task).
     */
    public static void installAPK(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A file:// Uri would trip StrictMode's file-uri check on newer platforms.
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no installer", e);
        } finally {
            StrictMode.setVmPolicy(policy);
        }
    }
}
