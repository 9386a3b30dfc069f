/*
 * Maps one goods type object from JSON through Gson, holding a numeric id and a display name, as
 * in the sample above the class.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

/**
 *  {"type_id":20,"type_name":"解表寒"}
 */
public class GoodsTypeEntity {

    private static final String FIELD_GOODS_TYPE_ID = "type_id";
    private static final String FIELD_GOODS_TYPE_NAME = "type_name";

    /**
     * A missing type_id leaves mTypeId at 0, and a missing type_name leaves mTypeName null.
     */
    @SerializedName(FIELD_GOODS_TYPE_ID)
    private long mTypeId;

    @SerializedName(FIELD_GOODS_TYPE_NAME)
    private String mTypeName;

    public long getmTypeId() {
        return mTypeId;
    }

    public void setmTypeId(long mTypeId) {
        this.mTypeId = mTypeId;
    }

    public String getmTypeName() {
        return mTypeName;
    }

    public void setmTypeName(String mTypeName) {
        this.mTypeName = mTypeName;
    }
}
