/*
 * Gson model of a goods detail response that holds the GoodsInfo object and the SKU list side by
 * side, as "goods_info" and "goods_sku_list" at the same level.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GoodsDetailBean implements Serializable {
    private static final String FIELD_GOODS_SKU_LIST = "goods_sku_list";
    private static final String FIELD_GOODS_INFO = "goods_info";

    /**
     * The SKUs sit beside goods_info rather than inside it, so read them from here, because
     * GoodsInfo has no SKU field.
     */
    @SerializedName(FIELD_GOODS_SKU_LIST)
    private List<GoodsSku> mGoodsSkuLists;

    /**
     * This is null if goods_info is missing.
     */
    @SerializedName(FIELD_GOODS_INFO)
    private GoodsInfo mGoodsInfo;

    public void setGoodsSkuLists(List<GoodsSku> goodsSkuLists) {
        mGoodsSkuLists = goodsSkuLists;
    }

    public List<GoodsSku> getGoodsSkuLists() {
        return mGoodsSkuLists;
    }

    public void setGoodsInfo(GoodsInfo goodsInfo) {
        mGoodsInfo = goodsInfo;
    }

    public GoodsInfo getGoodsInfo() {
        return mGoodsInfo;
    }

    @Override
    public String toString() {
        return "goodsSkuLists = " + mGoodsSkuLists +
                ", goodsInfo = " + mGoodsInfo;
    }
}
