/*
 * Describes one SKU line read from JSON, with its cart id, count, unit and list prices, line total
 * and stock count. Gson fills the annotated fields from the keys in the constants. The class
 * implements Serializable, and every field is a primitive or a String, so an instance serializes
 * without further work.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoodsSku implements Serializable {
    /**
     * Each constant is the JSON key for one field; status is read from the key status here, while
     * GoodsSkuEntity reads it from goods_status.
     */
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_CART_ID = "cart_id";
    private static final String FIELD_SKU_NAME = "sku_name";
    private static final String FIELD_COUNT = "count";
    private static final String FIELD_SINGLE_TOTAL_PRICE = "single_total_price";
    private static final String FIELD_SKU_ID = "sku_id";
    private static final String FIELD_SELLER_COUNT = "seller_count";//库存数量
    private static final String FIELD_PRICE = "price";////　单价　
    private static final String FIELD_LIST_PRICE = "list_price";//建议零售价

    /**
     * Missing numeric keys leave the primitive default of 0, so an absent count, price or stock
     * value reads as 0 rather than null.
     */
    @SerializedName(FIELD_STATUS)
    private int mStatus;
    @SerializedName(FIELD_CART_ID)
    private int mCartId;
    @SerializedName(FIELD_SKU_NAME)
    private String mSkuName;
    @SerializedName(FIELD_COUNT)
    private int mCount;
    /**
     * single_total_price is taken as delivered; nothing in this class multiplies price by count,
     * so changing the count or price later does not update it.
     */
    @SerializedName(FIELD_SINGLE_TOTAL_PRICE)
    private float mSingleTotalPrice;
    @SerializedName(FIELD_SKU_ID)
    private int mSkuId;

    @SerializedName(FIELD_PRICE)
    private float mPrice;

    @SerializedName(FIELD_LIST_PRICE)
    private float mListPrice;

    @SerializedName(FIELD_SELLER_COUNT)
    private int mSellerCount;

    private String mGoodsName;

    private String mMainPicUrl;

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setCartId(int cartId) {
        mCartId = cartId;
    }

    public int getCartId() {
        return mCartId;
    }

    public void setSkuName(String skuName) {
        mSkuName = skuName;
    }

    public String getSkuName() {
        return mSkuName;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

    public void setSingleTotalPrice(float singleTotalPrice) {
        mSingleTotalPrice = singleTotalPrice;
    }

    public float getSingleTotalPrice() {
        return mSingleTotalPrice;
    }

    public void setSkuId(int skuId) {
        mSkuId = skuId;
    }

    public int getSkuId() {
        return mSkuId;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    public float getPrice() {
        return mPrice;
    }

    public float getListPrice() {
        return mListPrice;
    }

    public void setListPrice(float listPrice) {
        mListPrice = listPrice;
    }

    public int getSellerCount() {
        return mSellerCount;
    }

    public void setSellerCount(int sellerCount) {
        mSellerCount = sellerCount;
    }

    public String getGoodsName() {
        return mGoodsName;
    }

    public void setGoodsName(String goodsName) {
        mGoodsName = goodsName;
    }


    public String getMainPicUrl() {
        return mMainPicUrl;
    }

    public void setMainPicUrl(String mainPicUrl) {
        mMainPicUrl = mainPicUrl;
    }

    /**
     * The text leaves out mGoodsName and mMainPicUrl, so log output does not show them even when
     * they are set.
     */
    @Override
    public String toString() {
        return "GoodsSku{" +
               "mStatus=" + mStatus +
               ", mCartId=" + mCartId +
               ", mSkuName='" + mSkuName + '\'' +
               ", mCount=" + mCount +
               ", mSingleTotalPrice=" + mSingleTotalPrice +
               ", mSkuId=" + mSkuId +
               ", mSellerCount=" + mSellerCount +
               ", mPrice=" + mPrice +
               ", mListPrice=" + mListPrice +
               '}';
    }
}
