/*
 * Read-only receiver contact of an order: name, phone and address text, each returned unchanged by
 * its getter.
 */
package com.almezo.anz.android.model;

/**
 * 订单的收货人信息
 */
public class BuyerReceiveEntity {
    private String receive_name;
    private String receive_phone;
    private String receive_address;

    public String getReceive_name() {
        return receive_name;
    }

    public String getReceive_phone() {
        return receive_phone;
    }

    public String getReceive_address() {
        return receive_address;
    }
}
