/*
 * Groups one order's buyer info, goods list, order info and remark list into a single object with
 * plain getters and setters.
 */
package com.almezo.anz.android.model;

import java.util.ArrayList;

public class OrderEntity {
    private BuyerInfoEntity buyer_info;
    private ArrayList<GoodsEntity> goods_list;
    private OrderInfoEntity order_info;
    private ArrayList<OrderRemarkEntity> order_remark_list;

    public BuyerInfoEntity getBuyer_info() {
        return buyer_info;
    }

    public void setBuyer_info(BuyerInfoEntity buyer_info) {
        this.buyer_info = buyer_info;
    }

    public ArrayList<GoodsEntity> getGoods_list() {
        return goods_list;
    }

    public void setGoods_list(ArrayList<GoodsEntity> goods_list) {
        this.goods_list = goods_list;
    }

    public OrderInfoEntity getOrder_info() {
        return order_info;
    }

    public void setOrder_info(OrderInfoEntity order_info) {
        this.order_info = order_info;
    }

    public ArrayList<OrderRemarkEntity> getOrder_remark_list() {
        return order_remark_list;
    }

    public void setOrder_remark_list(ArrayList<OrderRemarkEntity> order_remark_list) {
        this.order_remark_list = order_remark_list;
    }
}
