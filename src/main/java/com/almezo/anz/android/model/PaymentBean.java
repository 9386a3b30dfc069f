/*
 * Wraps the JSON seller_pay_list array as a list of SellerPay entries, which is null when the key
 * is absent; the accessors are named for SellerPayLists while the field is mSellerPays.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentBean {
    private static final String FIELD_SELLER_PAY_LIST = "seller_pay_list";
    @SerializedName(FIELD_SELLER_PAY_LIST)
    private List<SellerPay> mSellerPays;

    public void setSellerPayLists(List<SellerPay> sellerPayLists) {
        mSellerPays = sellerPayLists;
    }

    public List<SellerPay> getSellerPayLists() {
        return mSellerPays;
    }

    @Override
    public String toString() {
        return "sellerPayLists = " + mSellerPays;
    }
}
