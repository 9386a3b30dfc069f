package com.almezo.anz.android.model;

import java.io.Serializable;

/**
 * 行政区域（省、市、县、镇）
 *
 * One level of the area tree returned by the area query. It is passed between the area screens
 * as a Serializable extra and stored in preferences as JSON.
 */
public class AreaEntity implements Serializable {
    // 区域id
    private long geo_id;
    // 区域名称
    private String geo_name;

    public long getGeo_id() {
        return geo_id;
    }

    public String getGeo_name() {
        return geo_name;
    }
}
