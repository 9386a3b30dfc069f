/*
 * Lists map POI results with each entry's name and address, marking the first row with a bright
 * GPS icon and every later row with a dark one.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.anz.android.R;

import java.util.ArrayList;

public class NearbyPoiAdapter extends BaseObjectAdapter {

    public NearbyPoiAdapter(Context context, ArrayList<PoiInfo> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_nearby_poi_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setValues((PoiInfo) getItem(position), position);
        return convertView;
    }

    private class ViewHolder extends BaseViewHolder<PoiInfo> {
        private TextView mName;
        private TextView mAddress;
        private ImageView mIcon;

        /**
         * The three views are looked up once per inflated row and reused whenever that row is
         * recycled.
         */
        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.list_poi_item_name);
            mAddress = (TextView) view.findViewById(R.id.list_poi_item_address);
            mIcon = (ImageView) view.findViewById(R.id.list_poi_item_icon);
        }

        @Override
        public void setValues(PoiInfo poiInfo, int position) {
            mName.setText(poiInfo.name);
            mAddress.setText(poiInfo.address);
            // The icon is set on every bind, so recycled rows never keep the wrong one: position 0
            // gets the bright icon, and positions 1, 2 and onward get the dark one.
            if (position > 0) {
                mIcon.setImageResource(R.drawable.ic_gps_dark);
            } else {
                mIcon.setImageResource(R.drawable.ic_gps_bright);
            }
        }
    }
}
