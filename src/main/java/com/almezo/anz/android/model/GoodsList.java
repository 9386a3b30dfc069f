/*
 * Wraps one JSON response holding a total count and a list of goods, both mapped by Gson through
 * the key constants below. It implements Serializable, and Java serialization of it succeeds only
 * if every GoodsBean element in the list is serializable too.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GoodsList implements Serializable {
    private static final String FIELD_TOTAL_COUNT = "total_count";
    private static final String FIELD_GOODS_LIST = "goods_list";

    @SerializedName(FIELD_TOTAL_COUNT)
    private int mTotalCount;
    @SerializedName(FIELD_GOODS_LIST)
    private List<GoodsBean> mGoodsLists;

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setGoodsLists(List<GoodsBean> goodsLists) {
        mGoodsLists = goodsLists;
    }

    public List<GoodsBean> getGoodsLists() {
        return mGoodsLists;
    }

    @Override
    public String toString() {
        return "totalCount = " + mTotalCount + ", goodsLists = " + mGoodsLists;
    }
}
