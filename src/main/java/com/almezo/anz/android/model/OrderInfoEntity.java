/*
 * Read-only order summary: its ids, the seller, the total price and three int status codes.
 * Nothing here turns the codes into meanings, so callers must interpret pay_type, pay_status and
 * order_status themselves.
 */
package com.almezo.anz.android.model;

/**
 * 订单信息
 */
public class OrderInfoEntity {
    /**
     * order_id and order_num are separate longs; neither is computed from the other.
     */
    private long order_id;
    // 订单号
    private long order_num;
    private long seller_id;
    private String seller_name;
    // 订单总价
    private float total_price;
    // 支付方式
    private int pay_type;
    // 支付状态
    private int pay_status;
    // 订单状态
    private int order_status;

    public long getOrder_id() {
        return order_id;
    }

    public long getOrder_num() {
        return order_num;
    }

    public long getSeller_id() {
        return seller_id;
    }

    public String getSeller_name() {
        return seller_name;
    }

    public float getTotal_price() {
        return total_price;
    }

    public int getPay_type() {
        return pay_type;
    }

    public int getPay_status() {
        return pay_status;
    }

    public int getOrder_status() {
        return order_status;
    }
}
