package com.almezo.android.library.utils;

import android.app.Activity;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 退出管理: keeps the open activities so the app can finish them all.
 */
public class ExitUtil {

    private static final long EXIT_INTERVAL = 2000;
    private static ExitUtil sInstance;

    private final List<Activity> mActivities = new LinkedList<Activity>();
    // uptime of the last back press, -1 when none is pending
    private long mLastBackTime = -1;

    private ExitUtil() {
    }

    public static synchronized ExitUtil getInstance() {
        if (sInstance == null) {
            sInstance = new ExitUtil();
        }
        return sInstance;
    }

    public void addInstance(Activity activity) {
        if (activity != null && !mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }

    /**
     * Finishes the activity (if not already finishing) and forgets it.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            mActivities.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    // 退出程序: finish every registered activity
    public void ExitApp() {
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivities.clear();
    }

    /**
     * 再按一次退出: the first press shows a toast, a second within 2 s exits.
     */
    public void exitShowToast(Activity activity) {
        long now = SystemClock.uptimeMillis();
        if (mLastBackTime < 0 || now - mLastBackTime > EXIT_INTERVAL) {
            mLastBackTime = now;
            AlertUtil.showToast(activity, "再按一次退出程序");
        } else {
            mLastBackTime = -1;
            ExitApp();
        }
    }
}
