/*
 * Fills a list with area rows: each row is inflated once, keeps a ViewHolder in its tag, and on
 * reuse only its name text is rewritten from the AreaEntity at that position. The inflater and
 * getItem come from BaseObjectAdapter, over the list given to the constructor.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.anz.android.R;
import com.almezo.anz.android.model.AreaEntity;

import java.util.ArrayList;

/**
 * Rows of areas (province, city, county or town), one name per row.
 */
public class AreaAdapter extends BaseObjectAdapter {

    public AreaAdapter(Context context, ArrayList<AreaEntity> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means there is no row to recycle; otherwise the holder in its tag is
        // reused, and no findViewById runs.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_area_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setValues((AreaEntity) getItem(position), position);
        return convertView;
    }

    private class ViewHolder extends BaseObjectAdapter.BaseViewHolder<AreaEntity> {

        private TextView mName;

        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.list_area_item_name);
        }

        @Override
        public void setValues(AreaEntity area, int position) {
            mName.setText(area.getGeo_name());
        }
    }
}
