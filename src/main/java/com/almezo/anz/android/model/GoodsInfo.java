/*
 * Gson model of a full goods record: licence number, category and form, names, producer, standard,
 * ingredient, pictures and detail text, plus goods and seller ids. Each of the 15 fields is bound
 * to its JSON key through a private constant and @SerializedName, so the Java name and the key can
 * differ. It implements Serializable, and every field is a String, an int or a Long, all of which
 * standard Java serialization handles.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoodsInfo implements Serializable {
    /**
     * Renaming any constant changes the JSON key that Gson reads and writes for its field.
     */
    private static final String FIELD_LICENSE_NUM = "license_num";
    private static final String FIELD_CATEGORY_ID = "category_id";
    private static final String FIELD_DETAILS = "details";
    private static final String FIELD_GOODS_NAME = "goods_name";
    private static final String FIELD_SELLER_ID = "seller_id";
    private static final String FIELD_FORM_ID = "form_id";
    private static final String FIELD_GOODS_NUM = "goods_num";
    private static final String FIELD_PIC_URL_LIST = "pic_url_list";
    private static final String FIELD_GENERIC_NAME = "generic_name";
    private static final String FIELD_FORM_NAME = "form_name";
    private static final String FIELD_MAIN_PIC_URL = "main_pic_url";
    private static final String FIELD_GOODS_ID = "goods_id";
    private static final String FIELD_PRODUCER = "producer";
    private static final String FIELD_STANDARD = "standard";
    private static final String FIELD_INGREDIENT = "ingredient";

    @SerializedName(FIELD_LICENSE_NUM)
    private String mLicenseNum;

    /**
     * The int ids read as 0 when their key is missing, so 0 cannot be told apart from an absent
     * id.
     */
    @SerializedName(FIELD_CATEGORY_ID)
    private int mCategoryId;

    /**
     * The field is the singular mDetail while the key is "details". Gson goes by the key, so the
     * field can be renamed freely but the constant cannot.
     */
    @SerializedName(FIELD_DETAILS)
    private String mDetail;

    @SerializedName(FIELD_GOODS_NAME)
    private String mGoodsName;

    @SerializedName(FIELD_SELLER_ID)
    private int mSellerId;

    /**
     * The form id and form name arrive as separate keys and are not checked against each other.
     */
    @SerializedName(FIELD_FORM_ID)
    private int mFormId;

    /**
     * This is a boxed Long, so a missing goods_num stays null, and any code that unboxes it must
     * check for null first.
     */
    @SerializedName(FIELD_GOODS_NUM)
    private Long mGoodsNum;

    /**
     * The whole pic_url_list value is held as one String. Gson fails to parse the response if the
     * JSON carries an array here, and splitting the value into separate URLs is left to the
     * reader.
     */
    @SerializedName(FIELD_PIC_URL_LIST)
    private String mPicUrlList;

    @SerializedName(FIELD_GENERIC_NAME)
    private String mGenericName;

    @SerializedName(FIELD_FORM_NAME)
    private String mFormName;

    /**
     * The main picture comes from its own key, separate from pic_url_list.
     */
    @SerializedName(FIELD_MAIN_PIC_URL)
    private String mMainPicUrl;

    @SerializedName(FIELD_GOODS_ID)
    private int mGoodsId;

    @SerializedName(FIELD_PRODUCER)
    private String mProducer;

    @SerializedName(FIELD_STANDARD)
    private String mStandard;

    @SerializedName(FIELD_INGREDIENT)
    private String mIngredient;

    /**
     * The setters and getters only store and return values with no checks, so nulls and any int
     * value pass through.
     */
    public void setLicenseNum(String licenseNum) {
        mLicenseNum = licenseNum;
    }

    public String getLicenseNum() {
        return mLicenseNum;
    }

    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setGoodsName(String goodsName) {
        mGoodsName = goodsName;
    }

    public String getGoodsName() {
        return mGoodsName;
    }

    public void setSellerId(int sellerId) {
        mSellerId = sellerId;
    }

    public int getSellerId() {
        return mSellerId;
    }

    public void setFormId(int formId) {
        mFormId = formId;
    }

    public int getFormId() {
        return mFormId;
    }

    public void setGoodsNum(Long goodsNum) {
        mGoodsNum = goodsNum;
    }

    public Long getGoodsNum() {
        return mGoodsNum;
    }

    public void setPicUrlList(String picUrlList) {
        mPicUrlList = picUrlList;
    }

    public String getPicUrlList() {
        return mPicUrlList;
    }

    public void setGenericName(String genericName) {
        mGenericName = genericName;
    }

    public String getGenericName() {
        return mGenericName;
    }

    public void setFormName(String formName) {
        mFormName = formName;
    }

    public String getFormName() {
        return mFormName;
    }

    public void setMainPicUrl(String mainPicUrl) {
        mMainPicUrl = mainPicUrl;
    }

    public String getMainPicUrl() {
        return mMainPicUrl;
    }

    public void setGoodsId(int goodsId) {
        mGoodsId = goodsId;
    }

    public int getGoodsId() {
        return mGoodsId;
    }

    public void setProducer(String producer) {
        mProducer = producer;
    }

    public String getProducer() {
        return mProducer;
    }

    public void setStandard(String standard) {
        mStandard = standard;
    }

    public String getStandard() {
        return mStandard;
    }

    public void setIngredient(String ingredient) {
        mIngredient = ingredient;
    }

    public String getIngredient() {
        return mIngredient;
    }

    @Override
    public String toString() {
        // Prints all 15 fields in declaration order, with null values shown as "null".
        return "licenseNum = " + mLicenseNum +
                ", categoryId = " + mCategoryId +
                ", detail = " + mDetail +
                ", goodsName = " + mGoodsName +
                ", sellerId = " + mSellerId +
                ", formId = " + mFormId +
                ", goodsNum = " + mGoodsNum +
                ", picUrlList = " + mPicUrlList +
                ", genericName = " + mGenericName +
                ", formName = " + mFormName +
                ", mainPicUrl = " + mMainPicUrl +
                ", goodsId = " + mGoodsId +
                ", producer = " + mProducer +
                ", standard = " + mStandard +
                ", ingredient = " + mIngredient;
    }
}
