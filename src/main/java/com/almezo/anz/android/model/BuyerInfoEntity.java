/*
 * Holds an order's buyer data, exposing only the nested receiver block.
 */
package com.almezo.anz.android.model;

/**
 * 订单的买家信息，包含收货信息
 */
public class BuyerInfoEntity {
    private BuyerReceiveEntity buyer_receive;

    public BuyerReceiveEntity getBuyer_receive() {
        return buyer_receive;
    }
}
