/*
 * Holds one SKU entry read from JSON through Gson, with status, id, name, count and two prices,
 * exposed through getm.../setm... accessors. It has the same shape as GoodsSku but reads status
 * from goods_status, uses long ids and counts, and is not Serializable.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

public class GoodsSkuEntity {

    /**
     * The key goods_status fills mGoodsStatus, so a JSON object that only carries status leaves
     * this field at 0.
     */
    private static final String FIELD_GOODS_SKU_STATUS = "goods_status";
    private static final String FIELD_GOODS_SKU_ID = "sku_id";
    private static final String FIELD_GOODS_SKU_NAME = "sku_name";
    private static final String FIELD_GOODS_SKU_COUNT = "count";
    private static final String FIELD_GOODS_SINGLE_TOTAL_PRICE = "single_total_price";
    private static final String FIELD_GOODS_PRICE = "price";

    @SerializedName(FIELD_GOODS_SKU_STATUS)
    private long mGoodsStatus;

    @SerializedName(FIELD_GOODS_SKU_ID)
    private long mSkuId;

    @SerializedName(FIELD_GOODS_SKU_NAME)
    private String mSkuName;

    /**
     * Count is a long here while GoodsSku uses int, so copying a count from this class into
     * GoodsSku needs a narrowing cast.
     */
    @SerializedName(FIELD_GOODS_SKU_COUNT)
    private long mCount;

    @SerializedName(FIELD_GOODS_SINGLE_TOTAL_PRICE)
    private float mSingleTotalPrice;

    @SerializedName(FIELD_GOODS_PRICE)
    private float mPrice;


    public long getmGoodsStatus() {
        return mGoodsStatus;
    }

    public long getmSkuId() {
        return mSkuId;
    }

    public String getmSkuName() {
        return mSkuName;
    }

    public long getmCount() {
        return mCount;
    }

    public float getmSingleTotalPrice() {
        return mSingleTotalPrice;
    }

    public float getmPrice() {
        return mPrice;
    }

    public void setmGoodsStatus(long mGoodsStatus) {
        this.mGoodsStatus = mGoodsStatus;
    }

    public void setmSkuId(long mSkuId) {
        this.mSkuId = mSkuId;
    }

    public void setmSkuName(String mSkuName) {
        this.mSkuName = mSkuName;
    }

    public void setmCount(long mCount) {
        this.mCount = mCount;
    }

    public void setmSingleTotalPrice(float mSingleTotalPrice) {
        this.mSingleTotalPrice = mSingleTotalPrice;
    }

    public void setmPrice(float mPrice) {
        this.mPrice = mPrice;
    }
}
