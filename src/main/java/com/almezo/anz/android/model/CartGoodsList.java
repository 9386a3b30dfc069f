/*
 * Gson wrapper for one entry of a seller's goods_list, whose only content is the goods_info
 * object.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

public class CartGoodsList {
    private static final String FIELD_GOODS_INFO = "goods_info";

    /**
     * This is null when an entry lacks goods_info, so check for null before reading details.
     */
    @SerializedName(FIELD_GOODS_INFO)
    private CartGoodsInfo mGoodsInfo;

    public void setGoodsInfo(CartGoodsInfo goodsInfo) {
        mGoodsInfo = goodsInfo;
    }

    public CartGoodsInfo getGoodsInfo() {
        return mGoodsInfo;
    }

    @Override
    public String toString() {
        return "goodsInfo = " + mGoodsInfo;
    }
}
