/*
 * Read-only delivery address of a buyer: contact name and phone, a free-text street address, the
 * region at four levels (province, city, county, town) and a default flag. It has only getters, so
 * its values come from whatever deserializes it.
 */
package com.almezo.anz.android.model;

import java.io.Serializable;

/**
 * 收货地址
 *
 * A buyer's delivery address. Serializable, because the edit screen and the order confirmation
 * receive it as an extra.
 */
public class BuyerAddressEntity implements Serializable {
    // 地址id
    private long id;
    // 收货人
    private String name;
    // 收货人电话
    private String phone;
    // 详细地址
    private String address;
    /**
     * Each region level is kept as an id next to its display name; neither value is derived from
     * the other here.
     */
    private long province_id;
    private String province_name;
    private long city_id;
    private String city_name;
    private long county_id;
    private String county_name;
    private long town_id;
    private String town_name;
    // 是否默认地址
    private boolean isdefault;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public long getProvince_id() {
        return province_id;
    }

    public String getProvince_name() {
        return province_name;
    }

    public long getCity_id() {
        return city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    public long getCounty_id() {
        return county_id;
    }

    public String getCounty_name() {
        return county_name;
    }

    public long getTown_id() {
        return town_id;
    }

    public String getTown_name() {
        return town_name;
    }

    /**
     * The getter takes the field's own name rather than isIsdefault.
     */
    public boolean isdefault() {
        return isdefault;
    }
}
