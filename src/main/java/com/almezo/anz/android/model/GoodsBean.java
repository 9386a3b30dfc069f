/*
 * Gson model of a goods summary that flattens seller and goods data into one object: ids, name,
 * main picture, seller, producer, ingredient and the SKU list. Unlike the cart models, the seller
 * fields sit next to the goods fields instead of on an enclosing group. It implements
 * Serializable, so Java serialization of it also depends on the SKU list and its GoodsSku elements
 * being serializable.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GoodsBean implements Serializable {
    /**
     * The nine keys map one to one onto the nine annotated fields below. Renaming a constant
     * changes the JSON key Gson reads and writes.
     */
    private static final String FIELD_GOODS_ID = "goods_id";
    private static final String FIELD_MAIN_PIC_URL = "main_pic_url";
    private static final String FIELD_GOODS_SKU_LIST = "goods_sku_list";
    private static final String FIELD_GOODS_NAME = "goods_name";
    private static final String FIELD_SELLER_NAME = "seller_name";
    private static final String FIELD_SELLER_ID = "seller_id";
    private static final String FIELD_GOODS_NUM = "goods_num";
    private static final String FIELD_PRODUCER = "producer";
    private static final String FIELD_INGREDIENT = "ingredient";

    /**
     * The goods and seller ids are int and read as 0 when absent from the JSON.
     */
    @SerializedName(FIELD_GOODS_ID)
    private int mGoodsId;

    @SerializedName(FIELD_GOODS_NAME)
    private String mGoodsName;

    @SerializedName(FIELD_MAIN_PIC_URL)
    private String mMainPicUrl;

    /**
     * This is null when goods_sku_list is missing, while an empty JSON array gives an empty list.
     */
    @SerializedName(FIELD_GOODS_SKU_LIST)
    private List<GoodsSku> mGoodsSkuLists;

    @SerializedName(FIELD_SELLER_NAME)
    private String mSellerName;

    @SerializedName(FIELD_SELLER_ID)
    private int mSellerId;

    /**
     * This is a boxed Long, so a missing goods_num stays null, and unboxing it into a long throws
     * NullPointerException.
     */
    @SerializedName(FIELD_GOODS_NUM)
    private Long mGoodsNum;

    @SerializedName(FIELD_PRODUCER)
    private String mProducer;

    /**
     * The ingredient text is carried as one String and is not split.
     */
    @SerializedName(FIELD_INGREDIENT)
    private String mIngredient;

    public void setSellerName(String sellerName) {
        mSellerName = sellerName;
    }

    public String getSellerName() {
        return mSellerName;
    }

    public void setMainPicUrl(String mainPicUrl) {
        mMainPicUrl = mainPicUrl;
    }

    public String getMainPicUrl() {
        return mMainPicUrl;
    }

    public void setGoodsId(int goodsId) {
        mGoodsId = goodsId;
    }

    public int getGoodsId() {
        return mGoodsId;
    }

    public void setGoodsSkuLists(List<GoodsSku> goodsSkuLists) {
        mGoodsSkuLists = goodsSkuLists;
    }

    public List<GoodsSku> getGoodsSkuLists() {
        return mGoodsSkuLists;
    }

    public void setGoodsName(String goodsName) {
        mGoodsName = goodsName;
    }

    public String getGoodsName() {
        return mGoodsName;
    }

    public void setSellerId(int sellerId) {
        mSellerId = sellerId;
    }

    public int getSellerId() {
        return mSellerId;
    }

    public void setGoodsNum(Long goodsNum) {
        mGoodsNum = goodsNum;
    }

    public Long getGoodsNum() {
        return mGoodsNum;
    }

    public void setProducer(String producer) {
        mProducer = producer;
    }

    public String getProducer() {
        return mProducer;
    }

    public void setIngredient(String ingredient) {
        mIngredient = ingredient;
    }

    public String getIngredient() {
        return mIngredient;
    }

    @Override
    public String toString() {
        // Starts with sellerName rather than following declaration order, and prints nested SKUs
        // through their own toString.
        return "sellerName = " + mSellerName +
                ", mainPicUrl = " + mMainPicUrl +
                ", goodsId = " + mGoodsId +
                ", goodsSkuLists = " + mGoodsSkuLists +
                ", goodsName = " + mGoodsName +
                ", sellerId = " + mSellerId +
                ", goodsNum = " + mGoodsNum +
                ", producer = " + mProducer +
                ", ingredient = " + mIngredient;
    }
}
