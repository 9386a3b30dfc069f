/*
 * Lists product detail images by URL: a row view is inflated once and reused, and its ImageView is
 * looked up on each call. Picasso loads the trimmed URL, with the default icon as placeholder and
 * error image.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.anz.android.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The detail pictures of a product, one full-width image per row.
 */
public class ProductImageAdapter extends BaseObjectAdapter {

    public ProductImageAdapter(Context context, ArrayList<String> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView image;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_product_image_item, parent, false);
        }
        image = (ImageView) convertView.findViewById(R.id.product_image_item_image);

        String url = (String) getItem(position);
        // Picasso refuses an empty path, so a blank URL only shows the default icon.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
            // A recycled row may still be loading its previous URL; cancelling that load keeps the
            // old image from replacing the default icon.
            Picasso.with(mContext).cancelRequest(image);
            image.setImageResource(R.drawable.ic_default_icon);
        } else {
            Picasso.with(mContext).load(url.trim())
                    .placeholder(R.drawable.ic_default_icon)
                    .error(R.drawable.ic_default_icon)
                    .into(image);
        }
        return convertView;
    }
}
