/*
 * Gson model of one goods line inside a cart, holding its picture URL, name, number, producer and
 * SKU list. It implements Serializable, so Java serialization of it also needs the list and its
 * GoodsSku elements to be serializable.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CartGoodsInfo implements Serializable {
    private static final String FIELD_MAIN_PIC_URL = "main_pic_url";
    private static final String FIELD_GOODS_SKU_LIST = "goods_sku_list";
    private static final String FIELD_GOODS_NAME = "goods_name";
    private static final String FIELD_GOODS_NUM = "goods_num";
    private static final String FIELD_PRODUCER = "producer";

    @SerializedName(FIELD_MAIN_PIC_URL)
    private String mMainPicUrl;

    @SerializedName(FIELD_GOODS_SKU_LIST)
    private List<GoodsSku> mGoodsSkuLists;

    @SerializedName(FIELD_GOODS_NAME)
    private String mGoodsName;

    /**
     * This is a boxed Long, so a missing goods_num stays null instead of becoming 0, and unboxing
     * it then throws.
     */
    @SerializedName(FIELD_GOODS_NUM)
    private Long mGoodsNum;

    @SerializedName(FIELD_PRODUCER)
    private String mProducer;

    public void setMainPicUrl(String mainPicUrl) {
        mMainPicUrl = mainPicUrl;
    }

    public String getMainPicUrl() {
        return mMainPicUrl;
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

    @Override
    public String toString() {
        // Prints the SKU list through its own toString, and null fields as "null".
        return "mainPicUrl = " + mMainPicUrl +
                ", goodsSkuLists = " + mGoodsSkuLists +
                ", goodsName = " + mGoodsName +
                ", goodsNum = " + mGoodsNum +
                ", producer = " + mProducer;
    }
}
