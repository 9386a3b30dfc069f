/*
 * Builds the flat list of lines sent for a repeat order, turning nested goods entries with their
 * SKUs into one plain record per SKU. Each record holds the seller, goods number, SKU id and
 * count. ofEverySku is the only member that fills all four fields; the getters and setters just
 * store and return them.
 */
package com.almezo.anz.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 再来一单商品信息
 *
 */

public class BuyAgainGoods {
    /**
     * The seller and SKU ids are long here, wider than the int fields of Goods.
     */
    private long seller_id;
    private long goods_sku_id;
    /**
     * The goods number stays a String, copied unchanged from the goods info.
     */
    private String goods_num;
    private long goods_sku_count;

    /**
     * One entry per SKU of each goods, so every size of a goods in an order is bought again.
     */
    public static ArrayList<BuyAgainGoods> ofEverySku(List<GoodsEntity> goodsEntityList) {
        ArrayList<BuyAgainGoods> goodsList = new ArrayList<BuyAgainGoods>();
        for (GoodsEntity goodsEntity : goodsEntityList) {
            // For example, two goods with 2 and 3 SKUs give 5 records, in goods order and then SKU
            // order. A goods with an empty SKU list adds none, and a null list throws
            // NullPointerException.
            for (GoodsSkuEntity goodsSkuEntity : goodsEntity.getmGoodsSkuList()) {
                BuyAgainGoods goods = new BuyAgainGoods();
                // The goods number and seller id are repeated on every SKU record of the same
                // goods.
                goods.setGoods_num(goodsEntity.getmGoodsInfo().getmNum());
                goods.setGoods_sku_count(goodsSkuEntity.getmCount());
                goods.setGoods_sku_id(goodsSkuEntity.getmSkuId());
                goods.setSeller_id(goodsEntity.getmGoodsInfo().getmSelleId());
                goodsList.add(goods);
            }
        }
        return goodsList;
    }

    public long getSeller_id() {
        return seller_id;
    }

    public void setSeller_id(long seller_id) {
        this.seller_id = seller_id;
    }

    public long getGoods_sku_id() {
        return goods_sku_id;
    }

    public void setGoods_sku_id(long goods_sku_id) {
        this.goods_sku_id = goods_sku_id;
    }

    public String getGoods_num() {
        return goods_num;
    }

    public void setGoods_num(String goods_num) {
        this.goods_num = goods_num;
    }

    public long getGoods_sku_count() {
        return goods_sku_count;
    }

    public void setGoods_sku_count(long goods_sku_count) {
        this.goods_sku_count = goods_sku_count;
    }

    @Override
    public String toString() {
        return "GoodsToBuy{" +
                "seller_id=" + seller_id +
                ", goods_sku_id=" + goods_sku_id +
                ", goods_num=" + goods_num +
                ", goods_sku_count=" + goods_sku_count +
                '}';
    }
}
