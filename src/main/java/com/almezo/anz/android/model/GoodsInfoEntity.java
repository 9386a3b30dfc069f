/*
 * Holds one goods record read from JSON: Gson fills each m-prefixed field from the key named in
 * its @SerializedName constant, and callers read it through the getm.../setm... accessors. Gson
 * writes the fields directly, so the setters only matter to code that builds or edits a record by
 * hand. Nothing is checked or derived, and every value is kept exactly as delivered.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

public class GoodsInfoEntity {

    /**
     * Each constant is the exact JSON key for one field; changing a constant changes which key the
     * parser reads, while renaming the Java field does not.
     */
    private static final String FIELD_GOODS_ID = "id";
    private static final String FIELD_GOODS_NAME = "name";
    private static final String FIELD_GOODS_STANDARD = "standard";
    private static final String FIELD_GOODS_NUM = "num";
    private static final String FIELD_GOODS_PRODUCER = "producer";
    private static final String FIELD_GOODS_INGREDIENT = "ingredient";
    private static final String FIELD_GOODS_DETAILS = "details";
    private static final String FIELD_GOODS_CATEGORY_ID = "category_id";
    private static final String FIELD_GOODS_SELLER_ID = "seller_id";
    private static final String FIELD_GOODS_MAIN_PIC_URL = "main_pic_url";
    private static final String FIELD_GOODS_PIC_URL_LIST = "pic_url_list";
    private static final String FIELD_GOODS_LICENSE_NUM = "license_num";
    private static final String FIELD_GOODS_FORM_ID = "form_id";
    private static final String FIELD_GOODS_GENERIC_NAME = "generic_name";
    private static final String FIELD_GOODS_AREA_ID = "area_id";
    private static final String FIELD_GOODS_STATUS = "status";
    private static final String FIELD_GOODS_CREATED_AT = "created_at";
    private static final String FIELD_GOODS_UPDATED_AT = "updated_at";

    /**
     * Numeric keys land in primitive long fields, so an absent or null key leaves 0 rather than
     * null, and a reader cannot tell a missing id from an id of 0.
     */
    @SerializedName(FIELD_GOODS_ID)
    private long mId;

    @SerializedName(FIELD_GOODS_NAME)
    private String mName;

    @SerializedName(FIELD_GOODS_STANDARD)
    private String mStandard;

    @SerializedName(FIELD_GOODS_NUM)
    private String mNum;

    @SerializedName(FIELD_GOODS_PRODUCER)
    private String mProducer;

    @SerializedName(FIELD_GOODS_INGREDIENT)
    private String mIngredient;

    @SerializedName(FIELD_GOODS_DETAILS)
    private String mDetails;

    @SerializedName(FIELD_GOODS_CATEGORY_ID)
    private long mCategoryId;

    /**
     * The field and its accessors keep the spelling mSelleId, getmSelleId and setmSelleId, and
     * callers must use those exact names; the JSON key stays seller_id.
     */
    @SerializedName(FIELD_GOODS_SELLER_ID)
    private long mSelleId;

    @SerializedName(FIELD_GOODS_MAIN_PIC_URL)
    private String mMainPicUrl;

    /**
     * The picture list is held as one String, so the JSON value for pic_url_list must be a string,
     * and this class does not split it into separate URLs.
     */
    @SerializedName(FIELD_GOODS_PIC_URL_LIST)
    private String mPicUrlList;

    @SerializedName(FIELD_GOODS_LICENSE_NUM)
    private String mLicenseNum;

    @SerializedName(FIELD_GOODS_FORM_ID)
    private String mFormId;

    @SerializedName(FIELD_GOODS_GENERIC_NAME)
    private String mGenericName;

    @SerializedName(FIELD_GOODS_AREA_ID)
    private long mAreaId;

    /**
     * Status is stored as a bare long, and this class defines no named values for it.
     */
    @SerializedName(FIELD_GOODS_STATUS)
    private long mStatus;

    /**
     * Both timestamps stay as the server's strings and are not parsed as dates here, so comparing
     * or formatting them falls to the code that reads them.
     */
    @SerializedName(FIELD_GOODS_CREATED_AT)
    private String mCreatedAt;

    @SerializedName(FIELD_GOODS_UPDATED_AT)
    private String mUpdatedAt;


    /**
     * Accessor names keep the field's m prefix, so the getter is getmId rather than getId; callers
     * and any reflection-based tools must use these exact names.
     */
    public long getmId() {
        return mId;
    }

    public String getmName() {
        return mName;
    }

    public String getmStandard() {
        return mStandard;
    }

    public String getmNum() {
        return mNum;
    }

    public String getmProducer() {
        return mProducer;
    }

    public String getmIngredient() {
        return mIngredient;
    }

    public String getmDetails() {
        return mDetails;
    }

    public long getmCategoryId() {
        return mCategoryId;
    }

    public long getmSelleId() {
        return mSelleId;
    }

    public String getmMainPicUrl() {
        return mMainPicUrl;
    }

    public String getmPicUrlList() {
        return mPicUrlList;
    }

    public String getmLicenseNum() {
        return mLicenseNum;
    }

    public String getmFormId() {
        return mFormId;
    }

    public String getmGenericName() {
        return mGenericName;
    }

    public long getmAreaId() {
        return mAreaId;
    }

    public long getmStatus() {
        return mStatus;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public String getmUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Setters assign without checks, so they accept null strings and any long value, including
     * negatives.
     */
    public void setmId(long mId) {
        this.mId = mId;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmStandard(String mStandard) {
        this.mStandard = mStandard;
    }

    public void setmNum(String mNum) {
        this.mNum = mNum;
    }

    public void setmProducer(String mProducer) {
        this.mProducer = mProducer;
    }

    public void setmIngredient(String mIngredient) {
        this.mIngredient = mIngredient;
    }

    public void setmDetails(String mDetails) {
        this.mDetails = mDetails;
    }

    public void setmCategoryId(long mCategoryId) {
        this.mCategoryId = mCategoryId;
    }

    public void setmSelleId(long mSelleId) {
        this.mSelleId = mSelleId;
    }

    public void setmMainPicUrl(String mMainPicUrl) {
        this.mMainPicUrl = mMainPicUrl;
    }

    public void setmPicUrlList(String mPicUrlList) {
        this.mPicUrlList = mPicUrlList;
    }

    public void setmLicenseNum(String mLicenseNum) {
        this.mLicenseNum = mLicenseNum;
    }

    public void setmFormId(String mFormId) {
        this.mFormId = mFormId;
    }

    public void setmGenericName(String mGenericName) {
        this.mGenericName = mGenericName;
    }

    public void setmAreaId(long mAreaId) {
        this.mAreaId = mAreaId;
    }

    public void setmStatus(long mStatus) {
        this.mStatus = mStatus;
    }

    public void setmCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public void setmUpdatedAt(String mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }
}
