/*
 * Binds GoodsBean items to rows showing a picture, name, first-SKU price and spec, ingredient and
 * seller. Pictures load through Universal Image Loader. When the Wi-Fi-only preference is on, a
 * picture loads by itself only on Wi-Fi; otherwise the user taps the icon, whose tag holds the
 * URL, to load it on demand.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.almezo.anz.android.model.GoodsBean;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;

/**
 * 商品列表适配器
 */
public class GoodsListAdapter extends BaseObjectAdapter {
    /**
     * Shared by all rows of this adapter: cached in memory and on disk, decoded as RGB_565 at 2
     * bytes per pixel.
     */
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public GoodsListAdapter(Context context, ArrayList<GoodsBean> data) {
        super(context, data);
    }

    /**
     * The holder is created once per inflated row and kept in its tag; setValues rebinds every
     * field each time a row is reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_goods_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setValues((GoodsBean) getItem(position), position);

        return convertView;
    }

    private class ViewHolder extends BaseObjectAdapter.BaseViewHolder<GoodsBean> implements View.OnClickListener {
        private ImageView mGoodsIcon;
        private TextView mGoodsName;
        private TextView mGoodsPrice;
        /**成分*/
        private TextView tv_chengfen;
        /**规格*/
        private TextView tv_guige;
        /**厂商*/
        private TextView tv_changshang;

        public ViewHolder(View view) {
            super(view);
            mGoodsIcon = (ImageView) view.findViewById(R.id.list_goods_item_icon);
            mGoodsName = (TextView) view.findViewById(R.id.list_goods_item_goods_name);
            mGoodsPrice = (TextView) view.findViewById(R.id.credit_list_item_price);
            tv_chengfen = (TextView) view.findViewById(R.id.tv_chengfen);
            tv_guige = (TextView) view.findViewById(R.id.tv_guige);
            tv_changshang = (TextView) view.findViewById(R.id.tv_changshang);
        }

        @Override
        public void setValues(GoodsBean object, int position) {
            String url = object.getMainPicUrl();
            if (!TextUtils.isEmpty(url)) {
                // The URL tag and click listener are set before any load starts, so the icon can
                // always be tapped to fetch its picture, even when the automatic load below is
                // skipped.
                mGoodsIcon.setTag(url);
                mGoodsIcon.setOnClickListener(this);
                // The preference defaults to false, so when it is unset the picture always loads
                // automatically.
                boolean downloadImage = DefaultPreference.getBoolean(mContext, Config.KEY_WIFI_DOWNLOAD_IMAGE, false);
                if (downloadImage) {
                    // Off Wi-Fi, no load starts and the picture waits for a tap on the icon.
                    if (Utils.getNetworkTypeIsWifi(mContext) && mDisplayImageOptions != null) {
                        ImageLoader.getInstance().displayImage(url, mGoodsIcon, mDisplayImageOptions);
                    }
                } else {
                    if (mDisplayImageOptions != null) {
                        ImageLoader.getInstance().displayImage(url, mGoodsIcon, mDisplayImageOptions);
                    }
                }
            } else {
                // A recycled row drops the previous item's picture, URL and tap.
                ImageLoader.getInstance().cancelDisplayTask(mGoodsIcon);
                mGoodsIcon.setImageResource(R.drawable.ic_default_icon);
                mGoodsIcon.setTag(null);
                mGoodsIcon.setOnClickListener(null);
                mGoodsIcon.setClickable(false);
            }
            mGoodsName.setText(object.getGoodsName());
            // Price and spec both come from the SKU at index 0, so the SKU list must be non-empty
            // or get(0) throws IndexOutOfBoundsException. The price is followed by the "元" suffix.
            mGoodsPrice.setText(object.getGoodsSkuLists().get(0).getPrice() + "元");
            tv_chengfen.setText("成分：" + object.getIngredient());
            tv_guige.setText("规格：" + object.getGoodsSkuLists().get(0).getSkuName());
            tv_changshang.setText(object.getSellerName());
        }

        /**
         * Loads the tagged URL on tap regardless of the Wi-Fi preference, which gives a manual
         * load when automatic loading was skipped. Rows without a URL have a null tag and no
         * listener, so they do nothing.
         */
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            String url = null;
            if (object != null) {
                url = (String) object;
                switch (v.getId()) {
                    case R.id.list_goods_item_icon:
                        if (mDisplayImageOptions != null) {
                            // mGoodsIcon is the same view that was tapped, since this holder only
                            // listens on its own icon.
                            ImageLoader.getInstance().displayImage(url, mGoodsIcon, mDisplayImageOptions);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
