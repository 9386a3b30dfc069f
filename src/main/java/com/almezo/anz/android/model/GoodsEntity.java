/*
 * Gson model of one goods entry pairing its info, its type and its SKU list.
 * BuyAgainGoods.ofEverySku reads the info and walks the SKU list to build repeat-order lines.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 商品信息
 *
 */

public class GoodsEntity {
    private static final String FIELD_GOODS_INFO = "goods_info";
    private static final String FIELD_GOODS_SKU_LIST = "goods_sku_list";
    private static final String FIELD_GOODS_TYPE = "goods_type";

    @SerializedName(FIELD_GOODS_INFO)
    private GoodsInfoEntity mGoodsInfo;

    /**
     * Declared as ArrayList, so Gson builds an ArrayList directly. It is null when goods_sku_list
     * is absent, which makes ofEverySku throw.
     */
    @SerializedName(FIELD_GOODS_SKU_LIST)
    private ArrayList<GoodsSkuEntity> mGoodsSkuList;

    /**
     * Read from goods_type; this class only stores and returns it.
     */
    @SerializedName(FIELD_GOODS_TYPE)
    private GoodsTypeEntity mGoodsType;

    /**
     * The accessors keep the m prefix in their names, and ofEverySku calls them as written.
     */
    public GoodsInfoEntity getmGoodsInfo() {
        return mGoodsInfo;
    }

    public void setmGoodsInfo(GoodsInfoEntity mGoodsInfo) {
        this.mGoodsInfo = mGoodsInfo;
    }

    public ArrayList<GoodsSkuEntity> getmGoodsSkuList() {
        return mGoodsSkuList;
    }

    public void setmGoodsSkuList(ArrayList<GoodsSkuEntity> mGoodsSkuList) {
        this.mGoodsSkuList = mGoodsSkuList;
    }

    public GoodsTypeEntity getmGoodsType() {
        return mGoodsType;
    }

    public void setmGoodsType(GoodsTypeEntity mGoodsType) {
        this.mGoodsType = mGoodsType;
    }
}
