/*
 * Read-only order remark: an int op code paired with its details text.
 */
package com.almezo.anz.android.model;

/**
 * 订单备注；op 为 1 的备注是买家留言
 */
public class OrderRemarkEntity {
    private int op;
    private String details;

    public int getOp() {
        return op;
    }

    public String getDetails() {
        return details;
    }
}
