/*
 * Supplies ViewPager pages built in code. Each page is a new center-cropped ImageView that is
 * added to the container, returned as the page key, and removed again in destroyItem, so
 * isViewFromObject is an identity check. Picasso loads the images and shows the default icon while
 * loading and on error.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.almezo.anz.android.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Banner pages: one image per URL. An empty URL shows the default icon.
 */
public class BannerAdapter extends PagerAdapter {

    private final Context mContext;
    private final List<String> mUrls;

    public BannerAdapter(Context context, List<String> urls) {
        mContext = context;
        mUrls = urls;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, but instantiateItem is never asked for a page then.
        return mUrls == null ? 0 : mUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        String url = mUrls.get(position);
        // Picasso refuses an empty path, so blank entries keep the default icon.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
            image.setImageResource(R.drawable.ic_default_icon);
        } else {
            Picasso.with(mContext).load(url.trim())
                    .placeholder(R.drawable.ic_default_icon)
                    .error(R.drawable.ic_default_icon)
                    .into(image);
        }
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        if (view instanceof ImageView) {
            // Cancels a load still running, so a removed page gets no late image.
            Picasso.with(mContext).cancelRequest((ImageView) view);
        }
        container.removeView(view);
    }
}
