/*
 * Holds one bank account read from JSON by Gson, with four String fields and getm.../setm...
 * accessors. It mirrors PayBank without bank_id, so Gson ignores a bank_id key in the input here,
 * and the class has no toString.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

public class PayBankEntity {

    private static final String FIELD_ACCOUNT_ADDRESS = "account_address";
    private static final String FIELD_ACCOUNT_NUM = "account_num";
    /**
     * Despite the constant's name, the key is name, the same key PayBank binds to mName.
     */
    private static final String FIELD_BANK_NAME = "name";
    private static final String FIELD_ACCOUNT_NAME = "account_name";

    @SerializedName(FIELD_ACCOUNT_ADDRESS)
    private String mAccountAddress;

    @SerializedName(FIELD_ACCOUNT_NUM)
    private String mAccountNum;

    @SerializedName(FIELD_BANK_NAME)
    private String mBankName;

    @SerializedName(FIELD_ACCOUNT_NAME)
    private String mAccountName;

    /**
     * Every field is a String, so each one is null when its key is absent from the JSON.
     */
    public String getmAccountAddress() {
        return mAccountAddress;
    }

    public void setmAccountAddress(String mAccountAddress) {
        this.mAccountAddress = mAccountAddress;
    }

    public String getmAccountName() {
        return mAccountName;
    }

    public void setmAccountName(String mAccountName) {
        this.mAccountName = mAccountName;
    }

    public String getmAccountNum() {
        return mAccountNum;
    }

    public void setmAccountNum(String mAccountNum) {
        this.mAccountNum = mAccountNum;
    }

    public String getmBankName() {
        return mBankName;
    }

    public void setmBankName(String mBankName) {
        this.mBankName = mBankName;
    }
}
