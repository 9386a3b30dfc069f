/*
 * Gson model of one seller's group in the cart: the seller name and id together with that seller's
 * goods entries, nested under CartBean.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CartList {
    private static final String FIELD_GOODS_LIST = "goods_list";
    private static final String FIELD_SELLER_NAME = "seller_name";
    private static final String FIELD_SELLER_ID = "seller_id";

    @SerializedName(FIELD_SELLER_NAME)
    private String mSellerName;

    /**
     * Each element wraps its goods in goods_info, one level deeper than the flat seller fields
     * here.
     */
    @SerializedName(FIELD_GOODS_LIST)
    private List<CartGoodsList> mGoodsLists;

    /**
     * This is an int, so a missing seller_id reads as 0, and a JSON value beyond the int range
     * cannot be held.
     */
    @SerializedName(FIELD_SELLER_ID)
    private int mSellerId;

    public void setSellerName(String sellerName) {
        mSellerName = sellerName;
    }

    public String getSellerName() {
        return mSellerName;
    }

    public void setGoodsLists(List<CartGoodsList> goodsLists) {
        mGoodsLists = goodsLists;
    }

    public List<CartGoodsList> getGoodsLists() {
        return mGoodsLists;
    }

    public void setSellerId(int sellerId) {
        mSellerId = sellerId;
    }

    public int getSellerId() {
        return mSellerId;
    }

    @Override
    public String toString() {
        // Prints name, goods and then id, not in declaration order.
        return "sellerName = " + mSellerName +
                ", goodsLists = " + mGoodsLists +
                ", sellerId = " + mSellerId;
    }
}
