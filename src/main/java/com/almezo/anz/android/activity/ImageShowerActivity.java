/*
 * Shows one image full screen. The URL arrives as an intent extra, ImageLoader loads it into a
 * PhotoView with memory and disk caching and RGB_565 bitmaps, and the screen closes as soon as it
 * is paused.
 */
package com.almezo.anz.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.anz.android.R;
import com.almezo.anz.android.widget.PhotoView;

public class ImageShowerActivity extends BaseActivity {

    /**
     * 查看大图的key
     */
    public static final String KEY_SHOW_BIG_IMAGE_URL = "KEY_SHOW_BIG_IMAGE_URL";

    private DisplayImageOptions mDisplayImageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_image_shower);

        Bundle data = getIntent().getExtras();
        // A missing bundle or an empty URL leaves the layout empty, with nothing loaded.
        if (data != null) {
            String imageUrl = data.getString(KEY_SHOW_BIG_IMAGE_URL);
            if (!TextUtils.isEmpty(imageUrl)) {
                // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory for
                // large images at the cost of transparency.
                mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                        .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

                PhotoView imageVIew = (PhotoView) findViewById(R.id.shower_image);
                imageVIew.enable();
                ImageLoader.getInstance().displayImage(imageUrl, imageVIew, mDisplayImageOptions);
            }
        }
    }

    @Override
    protected void onPause() {
        // Finishing on pause discards the viewer whenever another screen or app comes to the
        // front, so returning never lands back on it.
        finish();
        super.onPause();
    }
}
