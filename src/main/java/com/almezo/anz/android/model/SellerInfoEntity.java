/*
 * Read-only seller profile with nickname, phone and full address text, each returned unchanged by
 * a getter.
 */
package com.almezo.anz.android.model;

/**
 * 经销商信息（绑定前确认）
 */
public class SellerInfoEntity {
    private String nickname;
    private String phone;
    // 完整地址
    private String address_full;

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress_full() {
        return address_full;
    }
}
