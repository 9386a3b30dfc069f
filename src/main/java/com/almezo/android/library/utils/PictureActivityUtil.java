package com.almezo.android.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择图片: take a photo (request code 168) or pick one from the gallery (169), then compress it
 * to a JPEG in the cache directory.
 */
public class PictureActivityUtil {

    private static final String TAG = "PictureActivityUtil";

    public static final int REQUEST_CODE_CAPTURE = 168;
    public static final int REQUEST_CODE_PICK = 169;

    /** Longest side, in pixels, of a compressed image. */
    private static final int MAX_SIDE = 1280;

    /**
     * Where the camera writes its photo; set by doPickPhotoAction before the camera starts, read
     * in onActivityResult for request code 168.
     */
    public static String CAPTURE_IMAGE_TARGET_PATH;

    public interface ICompressResult {
        /** Called on the main thread with the compressed file's path, or null on failure. */
        void onSuccus(String path);
    }

    private final Activity mActivity;

    public PictureActivityUtil(Activity activity) {
        mActivity = activity;
    }

    /**
     * Asks "拍照" or "从相册选择" and starts the camera or the gallery for a result.
     */
    public static void doPickPhotoAction(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle("选择图片")
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                            doTakePhoto(activity);
                        } else {
                            doPickFromGallery(activity);
                        }
                    }
                }).setNegativeButton("取消", null).create().show();
    }

    private static void doTakePhoto(Activity activity) {
        File file = new File(getCacheDir(activity), "capture_" + System.currentTimeMillis() + ".jpg");
        CAPTURE_IMAGE_TARGET_PATH = file.getAbsolutePath();
        Uri output = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Given ClipData, the platform leaves the file Uri as it is (no MediaStore scan).
        intent.setClipData(ClipData.newRawUri("", output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A file:// extra would trip StrictMode's file-uri check on newer platforms.
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            AlertUtil.showToast(activity, "没有可用的相机");
        } finally {
            StrictMode.setVmPolicy(policy);
        }
    }

    private static void doPickFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_PICK);
        } catch (ActivityNotFoundException e) {
            Intent content = new Intent(Intent.ACTION_GET_CONTENT);
            content.setType("image/*");
            try {
                activity.startActivityForResult(content, REQUEST_CODE_PICK);
            } catch (ActivityNotFoundException e2) {
                AlertUtil.showToast(activity, "没有可用的相册");
            }
        }
    }

    /**
     * The file path of the picked image: a file:// path, the MediaStore DATA column, or else a
     * copy of the content in the cache directory. Null when it cannot be read.
     */
    public static String getPickPhotoPath(Activity activity, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "query " + uri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return copyToCache(activity, uri);
        }
        return null;
    }

    private static String copyToCache(Activity activity, Uri uri) {
        File file = new File(getCacheDir(activity), "pick_" + System.currentTimeMillis() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "copy " + uri, e);
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Compresses the image at path on a background thread: scaled down to at most MAX_SIDE pixels
     * and JPEG quality lowered until the file is at most maxKb kilobytes (or quality 10). The
     * result goes to the callback on the main thread.
     */
    public void startCrompressImageTask(final String path, final int maxKb, final ICompressResult result) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String newPath = compress(path, maxKb);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            result.onSuccus(newPath);
                        }
                    }
                });
            }
        }).start();
    }

    private String compress(String path, int maxKb) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        while (maxKb > 0 && bos.size() / 1024 > maxKb && quality > 10) {
            quality -= 10;
            bos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        bitmap.recycle();
        File out = new File(getCacheDir(mActivity), "compress_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            bos.writeTo(fos);
            return out.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "write " + out, e);
            return null;
        } finally {
            closeQuietly(fos);
        }
    }

    private static File getCacheDir(Activity activity) {
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        dir.mkdirs();
        return dir;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
