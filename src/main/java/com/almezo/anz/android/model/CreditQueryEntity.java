/*
 * Holds the parameters of a paged credit lookup: a status filter plus a start and a step for
 * paging.
 */
package com.almezo.anz.android.model;

/**
 * 信任查询
 *
 */

public class CreditQueryEntity {
    private long creditStatus;
    /**
     * No setter checks its value, so zero or negative paging values pass through unchanged.
     */
    private long page_start;
    private long page_step;

    public long getCreditStatus() {
        return creditStatus;
    }

    public void setCreditStatus(long creditStatus) {
        this.creditStatus = creditStatus;
    }

    public long getPage_start() {
        return page_start;
    }

    public void setPage_start(long page_start) {
        this.page_start = page_start;
    }

    public long getPage_step() {
        return page_step;
    }

    public void setPage_step(long page_step) {
        this.page_step = page_step;
    }
}
