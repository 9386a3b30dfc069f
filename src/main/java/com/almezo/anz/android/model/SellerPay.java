/*
 * Holds one payment method read from JSON by Gson: its name, details text, id and the PayBank
 * accounts under it. PaymentBean holds a list of these, and toString prints the nested PayBank
 * entries through their own toString.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SellerPay {
    private static final String FIELD_PAY_NAME = "pay_name";
    private static final String FIELD_PAY_ID = "pay_id";
    private static final String FIELD_DETAILS = "details";
    private static final String FIELD_PAY_BANK_LIST = "pay_bank_list";


    @SerializedName(FIELD_PAY_NAME)
    private String mPayName;
    @SerializedName(FIELD_DETAILS)
    private String mDetail;
    /**
     * An absent pay_id leaves mPayId at 0.
     */
    @SerializedName(FIELD_PAY_ID)
    private int mPayId;
    /**
     * pay_bank_list becomes a List of PayBank objects; an absent key leaves it null, so code that
     * iterates it has to check for null first.
     */
    @SerializedName(FIELD_PAY_BANK_LIST)
    private List<PayBank> mPayBanks;

    public void setPayName(String payName) {
        mPayName = payName;
    }

    public String getPayName() {
        return mPayName;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setPayBankLists(List<PayBank> payBankLists) {
        mPayBanks = payBankLists;
    }

    public List<PayBank> getPayBankLists() {
        return mPayBanks;
    }

    public void setPayId(int payId) {
        mPayId = payId;
    }

    public int getPayId() {
        return mPayId;
    }

    @Override
    public String toString() {
        return "payName = " + mPayName + ", detail = " + mDetail +
               ", payBankLists = " + mPayBanks + ", payId = " + mPayId;
    }
}
