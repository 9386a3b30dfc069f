/*
 * Holds one bank account under a payment method, read from JSON by Gson through the key constants:
 * address, account number, name, account holder name and bank id. SellerPay keeps a list of these.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

public class PayBank {
    private static final String FIELD_ACCOUNT_ADDRESS = "account_address";
    private static final String FIELD_ACCOUNT_NUM = "account_num";
    /**
     * The key name fills mName here, while PayBankEntity maps the same key to mBankName.
     */
    private static final String FIELD_NAME = "name";
    private static final String FIELD_ACCOUNT_NAME = "account_name";
    private static final String FIELD_BANK_ID = "bank_id";

    @SerializedName(FIELD_ACCOUNT_ADDRESS)
    private String mAccountAddress;
    @SerializedName(FIELD_ACCOUNT_NUM)
    private String mAccountNum;
    @SerializedName(FIELD_NAME)
    private String mName;
    @SerializedName(FIELD_ACCOUNT_NAME)
    private String mAccountName;
    /**
     * bank_id is the one key this class reads that PayBankEntity lacks; an absent value leaves
     * mBankId at 0.
     */
    @SerializedName(FIELD_BANK_ID)
    private int mBankId;

    public void setAccountAddress(String accountAddress) {
        mAccountAddress = accountAddress;
    }

    public String getAccountAddress() {
        return mAccountAddress;
    }

    public void setAccountNum(String accountNum) {
        mAccountNum = accountNum;
    }

    public String getAccountNum() {
        return mAccountNum;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public int getBankId() {
        return mBankId;
    }

    public void setBankId(int bankId) {
        mBankId = bankId;
    }

    /**
     * The text includes the full account number and holder name, so any log built from it carries
     * both.
     */
    @Override
    public String toString() {
        return "PayBank{" +
               "mAccountAddress='" + mAccountAddress + '\'' +
               ", mAccountNum='" + mAccountNum + '\'' +
               ", mName='" + mName + '\'' +
               ", mAccountName='" + mAccountName + '\'' +
               ", mBankId=" + mBankId +
               '}';
    }
}
