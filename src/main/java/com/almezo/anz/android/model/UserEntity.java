/*
 * Read-only user profile: account phone, real name, shop name, ID card number, photo URLs, annual
 * sales and location. Every field has only a getter, so the values stay as parsed from the stored
 * JSON.
 */
package com.almezo.anz.android.model;

/**
 * 用户信息
 *
 * Stored as JSON in the "userinfo" preference by UserApi.
 */
public class UserEntity {
    private long id;
    // 账号（手机号）
    private String username;
    // 姓名
    private String name;
    // 店铺名称
    private String nickname;
    // 身份证号
    private String id_card;
    // 身份证照片
    private String id_card_url;
    // 营业执照照片
    private String business_license_url;
    // 年销售额
    private String annual_sales;
    /**
     * The region is held as four names only, without the ids that BuyerAddressEntity keeps beside
     * its names.
     */
    private String province_name;
    private String city_name;
    private String county_name;
    private String town_name;
    // 详细地址
    private String address;

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getId_card() {
        return id_card;
    }

    public String getId_card_url() {
        return id_card_url;
    }

    public String getBusiness_license_url() {
        return business_license_url;
    }

    /**
     * Annual sales is kept as a string, so no numeric parsing happens here.
     */
    public String getAnnual_sales() {
        return annual_sales;
    }

    public String getProvince_name() {
        return province_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getCounty_name() {
        return county_name;
    }

    public String getTown_name() {
        return town_name;
    }

    public String getAddress() {
        return address;
    }
}
