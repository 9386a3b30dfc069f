/*
 * Holds one payment method from JSON with the same four keys as SellerPay, but its bank list holds
 * PayBankEntity objects and is typed as ArrayList. Accessors follow the getm.../setm... naming,
 * and the class has no toString.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SellerPayEntity {

    private static final String FIELD_PAY_NAME = "pay_name";
    private static final String FIELD_PAY_ID = "pay_id";
    private static final String FIELD_DETAILS = "details";
    private static final String FIELD_PAY_BANK_LIST = "pay_bank_list";

    @SerializedName(FIELD_DETAILS)
    private String mDetails;

    /**
     * Because the declared type is ArrayList, Gson builds an ArrayList for pay_bank_list, and a
     * caller of the setter must pass an ArrayList rather than any other List.
     */
    @SerializedName(FIELD_PAY_BANK_LIST)
    private ArrayList<PayBankEntity> mPayBankList;

    @SerializedName(FIELD_PAY_ID)
    private int mPayId;

    @SerializedName(FIELD_PAY_NAME)
    private String mPayName;

    public String getmDetails() {
        return mDetails;
    }

    public void setmDetails(String mDetails) {
        this.mDetails = mDetails;
    }

    public ArrayList<PayBankEntity> getmPayBankList() {
        return mPayBankList;
    }

    public void setmPayBankList(ArrayList<PayBankEntity> mPayBankList) {
        this.mPayBankList = mPayBankList;
    }

    public int getmPayId() {
        return mPayId;
    }

    public void setmPayId(int mPayId) {
        this.mPayId = mPayId;
    }

    public String getmPayName() {
        return mPayName;
    }

    public void setmPayName(String mPayName) {
        this.mPayName = mPayName;
    }
}
