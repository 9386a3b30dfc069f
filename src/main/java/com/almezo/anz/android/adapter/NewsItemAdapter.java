/*
 * Binds news entities to list rows. getView inflates a row once and keeps its ViewHolder in the
 * view's tag. On every call, for new and recycled rows alike, the holder writes the item's title
 * and description.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.anz.android.R;
import com.almezo.anz.android.model.NewsItemEntity;

import java.util.ArrayList;

public class NewsItemAdapter extends BaseObjectAdapter {

    public NewsItemAdapter(Context context, ArrayList<NewsItemEntity> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_home_news_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setValues((NewsItemEntity) getItem(position), position);
        return convertView;
    }

    /**
     * Holds the two text views, found once per inflated row, so rebinding a recycled row skips the
     * view lookups.
     */
    private class ViewHolder extends BaseObjectAdapter.BaseViewHolder<NewsItemEntity> {

        private TextView mTitle;
        private TextView mDescription;

        public ViewHolder(View view) {
            super(view);

            mTitle = (TextView) view.findViewById(R.id.news_list_item_title);
            mDescription = (TextView) view.findViewById(R.id.news_list_item_description);
        }

        @Override
        public void setValues(NewsItemEntity newsItem, int position) {

            String title = newsItem.getTitle();
            if (!TextUtils.isEmpty(title)) {
                mTitle.setText(title);
            } else {
                // An empty or null title is cleared rather than skipped; otherwise a recycled row
                // would keep the previous item's title.
                mTitle.setText("");
            }

            String description = newsItem.getDescription();
            if (!TextUtils.isEmpty(description)) {
                mDescription.setVisibility(View.VISIBLE);
                mDescription.setText(description);
            } else {
                // GONE, not INVISIBLE, so a row without a description takes no space for it; the
                // branch above makes it visible again when a recycled row gets one.
                mDescription.setVisibility(View.GONE);
            }
        }

    }
}
