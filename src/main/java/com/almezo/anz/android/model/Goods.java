/*
 * Plain holder for one goods line to buy: seller id, SKU id, goods number and SKU count, the same
 * four fields as BuyAgainGoods.
 */
package com.almezo.anz.android.model;

/**
 * 商品信息
 *
 */

public class Goods {
    /**
     * The ids and count are int here while BuyAgainGoods uses long, so copying values from it
     * needs a narrowing cast.
     */
    private int seller_id;
    private int goods_sku_id;
    /**
     * The goods number is a long here but a String in BuyAgainGoods, so moving it between the two
     * needs parsing.
     */
    private long goods_num;
    private int goods_sku_count;

    public int getSeller_id() {
        return seller_id;
    }

    public void setSeller_id(int seller_id) {
        this.seller_id = seller_id;
    }

    public int getGoods_sku_id() {
        return goods_sku_id;
    }

    public void setGoods_sku_id(int goods_sku_id) {
        this.goods_sku_id = goods_sku_id;
    }

    public long getGoods_num() {
        return goods_num;
    }

    public void setGoods_num(long goods_num) {
        this.goods_num = goods_num;
    }

    public int getGoods_sku_count() {
        return goods_sku_count;
    }

    public void setGoods_sku_count(int goods_sku_count) {
        this.goods_sku_count = goods_sku_count;
    }

    @Override
    public String toString() {
        // Uses the same label and layout as BuyAgainGoods.toString, so log lines from the two look
        // alike.
        return "GoodsToBuy{" +
                "seller_id=" + seller_id +
                ", goods_sku_id=" + goods_sku_id +
                ", goods_num=" + goods_num +
                ", goods_sku_count=" + goods_sku_count +
                '}';
    }
}
