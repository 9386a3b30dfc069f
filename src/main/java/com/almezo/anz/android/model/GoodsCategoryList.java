/*
 * Gson model of a child category, holding its id and name from JSON plus a parent id that the
 * annotated mapping does not fill. It implements Serializable.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoodsCategoryList implements Serializable {
    private static final String FIELD_CATEGORY_ID = "category_id";
    private static final String FIELD_CATEGORY_NAME = "category_name";

    @SerializedName(FIELD_CATEGORY_ID)
    private int mCategoryId;

    @SerializedName(FIELD_CATEGORY_NAME)
    private String mCategoryName;

    private int mParentCategoryId = -1;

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

    public int getParentCategoryId() {
        return mParentCategoryId;
    }

    public void setParentCategoryId(int parentCategoryId) {
        mParentCategoryId = parentCategoryId;
    }

    @Override
    public String toString() {
        // Leaves out the parent id, so a -1 default does not show in logs.
        return "categoryId = " + mCategoryId +
                ", categoryName = " + mCategoryName;
    }
}
