/*
 * Gson model of a cart response: a list of per-seller CartList groups read from the "cart_list"
 * key.
 */
package com.almezo.anz.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CartBean {
    private static final String FIELD_CART_LIST = "cart_list";
    /**
     * Stays null when the key is absent from the JSON.
     */
    @SerializedName(FIELD_CART_LIST)
    private List<CartList> mCartLists;

    public void setCartLists(List<CartList> cartLists) {
        mCartLists = cartLists;
    }

    public List<CartList> getCartLists() {
        return mCartLists;
    }

    @Override
    public String toString() {
        return "cartLists = " + mCartLists;
    }
}
