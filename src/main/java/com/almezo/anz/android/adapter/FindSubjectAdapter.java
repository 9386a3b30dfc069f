/*
 * Fills a grid with subject cells: each cell view is inflated once, keeps a ViewHolder in its tag,
 * and on reuse the holder rewrites the name and icon from the FindSubjectEntity at that position.
 * The icon is a drawable resource id held by the entity, so it is set directly with no image
 * loading.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.anz.android.R;
import com.almezo.anz.android.model.FindSubjectEntity;

import java.util.ArrayList;

/**
 * Grid cells of the find screen, each an icon above its subject name.
 */
public class FindSubjectAdapter extends BaseObjectAdapter {

    public FindSubjectAdapter(Context context, ArrayList<FindSubjectEntity> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_grid_find_subject_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both the name and the icon are set on every call, so a recycled cell never keeps the
        // previous subject's values.
        holder.setValues((FindSubjectEntity) getItem(position), position);
        return convertView;
    }

    private class ViewHolder extends BaseObjectAdapter.BaseViewHolder<FindSubjectEntity> {

        private ImageView mIcon;
        private TextView mName;

        public ViewHolder(View view) {
            super(view);
            mIcon = (ImageView) view.findViewById(R.id.find_subject_item_icon);
            mName = (TextView) view.findViewById(R.id.find_subject_item_name);
        }

        @Override
        public void setValues(FindSubjectEntity subject, int position) {
            mName.setText(subject.getSubName());
            // An icon that was not found by name (id 0 or below) falls back to the default icon.
            int icon = subject.getSubIcon();
            mIcon.setImageResource(icon > 0 ? icon : R.drawable.ic_default_icon);
        }
    }
}
