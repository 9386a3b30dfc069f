/*
 * Gson model of a top-level goods category with its name and a list of child categories, forming a
 * two-level tree. Both levels read the same "category_id" and "category_name" keys, while the
 * children come from "goods_category_list".
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CategoryBean implements Serializable {
    private static final String FIELD_CATEGORY_ID = "category_id";
    private static final String FIELD_CATEGORY_NAME = "category_name";
    private static final String FIELD_GOODS_CATEGORY_LIST = "goods_category_list";

    /**
     * An int that defaults to 0 when absent, so 0 cannot be told apart from a missing id.
     */
    @SerializedName(FIELD_CATEGORY_ID)
    private int mCategoryId;

    @SerializedName(FIELD_CATEGORY_NAME)
    private String mCategoryName;

    /**
     * The children are GoodsCategoryList items. They do not receive this category's id from the
     * JSON, so their parent id stays -1 unless setParentCategoryId is called.
     */
    @SerializedName(FIELD_GOODS_CATEGORY_LIST)
    private List<GoodsCategoryList> mGoodsCategoryLists;

    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setGoodsCategoryLists(List<GoodsCategoryList> goodsCategoryLists) {
        mGoodsCategoryLists = goodsCategoryLists;
    }

    public List<GoodsCategoryList> getGoodsCategoryLists() {
        return mGoodsCategoryLists;
    }

    @Override
    public String toString() {
        // Includes the whole child list, with each child printed by its own toString.
        return "categoryId = " + mCategoryId +
                ", categoryName = " + mCategoryName +
                ", goodsCategoryLists = " + mGoodsCategoryLists;
    }
}
