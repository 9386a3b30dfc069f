/*
 * Read-only bound seller record: name, phone and address text, each returned unchanged by a
 * getter.
 */
package com.almezo.anz.android.model;

/**
 * 已绑定的经销商
 */
public class SellerEntity {
    private String seller_name;
    private String phone;
    private String seller_address;

    public String getSeller_name() {
        return seller_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getSeller_address() {
        return seller_address;
    }
}
