/*
 * Plain holder pairing one credit record's id and status with the OrderEntity it belongs to.
 */
package com.almezo.anz.android.model;

/**
 * 信任管理
 *
 */

public class CreditEntity {
    private long credit_id;
    /**
     * The status is a raw long, and nothing here limits it to particular values.
     */
    private long credit_status;
    /**
     * The nested order is null until it is set.
     */
    private OrderEntity order;

    public long getCredit_id() {
        return credit_id;
    }

    public void setCredit_id(long credit_id) {
        this.credit_id = credit_id;
    }

    public long getCredit_status() {
        return credit_status;
    }

    public void setCredit_status(long credit_status) {
        this.credit_status = credit_status;
    }

    public OrderEntity getOrder() {
        return order;
    }

    public void setOrder(OrderEntity order) {
        this.order = order;
    }
}
