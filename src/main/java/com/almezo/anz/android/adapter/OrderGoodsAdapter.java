/*
 * Shows the goods of one order as rows with a picture, goods name, first SKU name, and price times
 * count. OrderAdapter creates one of these per order row and supplies the DisplayImageOptions;
 * without options, no picture is loaded. Pictures load through Universal Image Loader, only on
 * Wi-Fi when the stored Wi-Fi-only preference is on. Tapping a picture loads it again.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.model.GoodsEntity;
import com.almezo.anz.android.model.GoodsSkuEntity;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;

public class OrderGoodsAdapter extends BaseObjectAdapter {

    /**
     * Null until setDisplayImageOptions is called; every load below checks it first.
     */
    private DisplayImageOptions mDisplayImageOptions;

    public OrderGoodsAdapter(Context context, ArrayList<GoodsEntity> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_order_goods_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setValues((GoodsEntity) getItem(position), position);
        return convertView;
    }

    public void setDisplayImageOptions(DisplayImageOptions displayImageOptions) {
        this.mDisplayImageOptions = displayImageOptions;
    }

    private class ViewHolder extends BaseObjectAdapter.BaseViewHolder<GoodsEntity>
            implements View.OnClickListener {

        private ImageView mGoodsIcon;
        private TextView mGoodsName;
        private TextView mGoodsSku;
        private TextView mGoodsTotalPrice;

        public ViewHolder(View view) {
            super(view);

            mGoodsIcon = (ImageView) view.findViewById(R.id.list_order_goods_item_icon);
            mGoodsName = (TextView) view.findViewById(R.id.list_order_goods_item_goods_name);
            mGoodsSku = (TextView) view.findViewById(R.id.list_order_goods_item_goods_sku);
            mGoodsTotalPrice = (TextView) view.findViewById(R.id.credit_list_item_total_price);

        }

        @Override
        public void setValues(GoodsEntity object, int position) {

            String url = object.getmGoodsInfo().getmMainPicUrl();
            if (!TextUtils.isEmpty(url)) {
                // The URL kept in the icon's tag is what a later tap reloads.
                mGoodsIcon.setTag(url);
                mGoodsIcon.setOnClickListener(this);
                // when "download images on Wi-Fi only" is set, load only on Wi-Fi
                if (DefaultPreference.getBoolean(mContext, Config.KEY_WIFI_DOWNLOAD_IMAGE, false)) {
                    boolean isWifi = Utils.getNetworkTypeIsWifi(mContext);
                    // Off Wi-Fi, or without options, the default icon stands in. A tap on it still
                    // loads the picture, because the click path does not check the network.
                    if (isWifi && mDisplayImageOptions != null) {
                        ImageLoader.getInstance().displayImage(
                                url, mGoodsIcon, mDisplayImageOptions);
                    } else {
                        // Nothing loads now, so a recycled icon drops the earlier goods' picture.
                        ImageLoader.getInstance().cancelDisplayTask(mGoodsIcon);
                        mGoodsIcon.setImageResource(R.drawable.ic_default_icon);
                    }
                } else  if (mDisplayImageOptions != null) {
                    ImageLoader.getInstance().displayImage(
                            url, mGoodsIcon, mDisplayImageOptions);
                }
            } else {
                // Without a URL a recycled icon drops the earlier goods' picture and URL.
                ImageLoader.getInstance().cancelDisplayTask(mGoodsIcon);
                mGoodsIcon.setImageResource(R.drawable.ic_default_icon);
                mGoodsIcon.setTag(null);
            }

            mGoodsName.setText(object.getmGoodsInfo().getmName());
            // Only SKU index 0 is read, so each item needs at least one SKU; rows built by
            // OrderAdapter carry exactly one. For a count of 3, the price text ends in " X 3".
            mGoodsSku.setText(object.getmGoodsSkuList().get(0).getmSkuName());
            mGoodsTotalPrice.setText(object.getmGoodsSkuList().get(0).getmPrice() + " X " + object.getmGoodsSkuList().get(0).getmCount());
        }

        /**
         * Handles taps on the goods icon. The tag holds the URL set at bind time, and a null tag,
         * set when the goods had no URL, makes the tap do nothing. This load ignores the
         * Wi-Fi-only preference.
         */
        @Override
        public void onClick(View v) {

            Object object = v.getTag();
            if (object != null) {
                String url = (String) object;
                switch (v.getId()) {
                    case R.id.list_order_goods_item_icon:
                        if (mDisplayImageOptions != null) {
                            ImageLoader.getInstance().displayImage(url, mGoodsIcon, mDisplayImageOptions);
                        }
                        break;
                }
            }
        }
    }
}
