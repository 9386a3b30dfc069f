/*
 * Runs one APK download at a time on a worker thread and reports its state through shared
 * preferences. A start creates the thread, which copies the response into a temporary file and
 * posts its result to the main thread. finishDownload then records COMPLETE or CANCEL, launches
 * the installer on success and stops the service. A cancel only raises the volatile mCancelled
 * flag, which the copy loop checks between reads. mThread is set and cleared only on the main
 * thread, so it also serves as the flag that keeps the service running.
 */
package com.almezo.anz.android.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.almezo.android.library.network.RequestManager;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.tools.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新下载. Extra Config.UPDATE_DOWNLOAD_OPERATE_TYPE: STRAT downloads the APK named by
 * Config.KEY_UPDATE_DOWNLOAD_URL, CANCEL stops a running download, COMPLETE installs the finished
 * file. The state (Config.UPDATE_DOWNLOAD_OPERATE_*) is kept under Config.KEY_UPDATE_REFERENCE and
 * the finished file's path under Utils.KEY_UPDATE_DOWNLOAD_FILE (with this process's id under
 * Utils.KEY_UPDATE_DOWNLOAD_PID), in Utils.getSharedPreference.
 */
public class UpdateService extends Service {

    private static final String TAG = "UpdateService";
    private static final String APK_NAME = "update.apk";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the main thread writes it while the worker thread reads it inside the copy
     * loop.
     */
    private volatile boolean mCancelled;
    /**
     * Non-null while a download runs; a second start is ignored and stopSelf is skipped until
     * finishDownload clears it.
     */
    private Thread mThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int operate = intent == null ? -1 : intent.getIntExtra(Config.UPDATE_DOWNLOAD_OPERATE_TYPE, -1);
        if (operate == Config.UPDATE_DOWNLOAD_OPERATE_STRAT) {
            String url = intent.getStringExtra(Config.KEY_UPDATE_DOWNLOAD_URL);
            if (mThread == null && !TextUtils.isEmpty(url)) {
                startDownload(url);
            }
        } else if (operate == Config.UPDATE_DOWNLOAD_OPERATE_CANCEL) {
            if (mThread != null) {
                // the download thread records the cancel and stops the service
                mCancelled = true;
            } else {
                setState(Config.UPDATE_DOWNLOAD_OPERATE_CANCEL, null);
            }
        } else if (operate == Config.UPDATE_DOWNLOAD_OPERATE_COMPLETE) {
            // getDownloadFile returns an empty string when no completed download is recorded, the
            // file is gone, or its versionCode is not above the installed one (that file is then
            // deleted).
            String file = Utils.getDownloadFile(this);
            if (!TextUtils.isEmpty(file)) {
                Utils.installAPK(this, file);
            }
        }
        if (mThread == null) {
            // Skipped while the worker runs so the service outlives this call; the startId form
            // stops only if no later start request has arrived.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mCancelled = true;
        super.onDestroy();
    }

    private void startDownload(final String url) {
        mCancelled = false;
        // STRAT is recorded with this process's id before the thread starts, so readers see a
        // download in progress from this point on.
        setState(Config.UPDATE_DOWNLOAD_OPERATE_STRAT, null);
        AlertUtil.showToast(this, "开始下载新版本");
        final File target = new File(getDownloadDir(), APK_NAME);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(RequestManager.rewriteUrl(UpdateService.this, url), target);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishDownload(ok, target);
                    }
                });
            }
        }, TAG);
        mThread.start();
    }

    private void finishDownload(boolean ok, File target) {
        mThread = null;
        if (ok) {
            setState(Config.UPDATE_DOWNLOAD_OPERATE_COMPLETE, target.getAbsolutePath());
            Utils.installAPK(this, target.getAbsolutePath());
        } else {
            setState(Config.UPDATE_DOWNLOAD_OPERATE_CANCEL, null);
            // A user cancel also ends with ok false; the failure toast is shown only when nothing
            // cancelled.
            if (!mCancelled) {
                AlertUtil.showToast(this, "新版本下载失败");
            }
        }
        stopSelf();
    }

    /**
     * Downloads url into a temporary file renamed to target when complete.
     */
    private boolean download(String url, File target) {
        // Data goes to target.tmp first, so a partial or cancelled download never sits under the
        // final name.
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        boolean ok = false;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(Config.CONNECTION_TIMEOUT);
            conn.setReadTimeout(Config.SO_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + ": HTTP " + conn.getResponseCode());
                return false;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int len;
            // The cancel flag is checked before each read of up to 8192 bytes; a cancelled loop
            // leaves a partial temp file that finally deletes.
            while (!mCancelled && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Closed before the rename so every byte is written to the file first; nulling it
            // keeps finally from closing it twice.
            out.close();
            out = null;
            // Success needs three steps in order: no cancel, any old target removed, then the
            // rename. If an old update.apk exists and cannot be deleted, ok stays false and the
            // rename is never tried.
            ok = !mCancelled && (!target.exists() || target.delete()) && temp.renameTo(target);
        } catch (IOException e) {
            Log.w(TAG, "download " + url, e);
        } finally {
            close(in);
            close(out);
            if (conn != null) {
                conn.disconnect();
            }
            if (!ok) {
                temp.delete();
            }
        }
        return ok;
    }

    private void setState(int state, String path) {
        SharedPreferences.Editor editor = Utils.getSharedPreference(this).edit()
                .putInt(Config.KEY_UPDATE_REFERENCE, state)
                .putInt(Utils.KEY_UPDATE_DOWNLOAD_PID, Process.myPid());
        if (path != null) {
            editor.putString(Utils.KEY_UPDATE_DOWNLOAD_FILE, path);
        } else {
            editor.remove(Utils.KEY_UPDATE_DOWNLOAD_FILE);
        }
        editor.commit();
    }

    private File getDownloadDir() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = getExternalCacheDir();
        }
        if (dir == null) {
            dir = getCacheDir();
        }
        dir.mkdirs();
        return dir;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
