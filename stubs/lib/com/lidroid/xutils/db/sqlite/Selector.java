// Stand-in for xUtils' Selector, written for this project: describes a query over one entity
// class (an optional where condition, an order and a row limit) for DbUtils to run.
package com.lidroid.xutils.db.sqlite;

public final class Selector {
    private final Class<?> entityType;
    private String whereColumn;
    private String whereOperator;
    private Object whereValue;
    private String orderColumn;
    private boolean orderDescending;
    private int limit = -1;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    /** Starts a query returning rows of the table for entityType. */
    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /**
     * Keeps only rows where column compares to value with operator
     * (=, !=, <>, <, <=, >, >= or LIKE); a null value with = or != tests for NULL.
     */
    public Selector where(String column, String operator, Object value) {
        this.whereColumn = column;
        this.whereOperator = operator;
        this.whereValue = value;
        return this;
    }

    /** Sorts by column, descending if desc. */
    public Selector orderBy(String column, boolean desc) {
        this.orderColumn = column;
        this.orderDescending = desc;
        return this;
    }

    /** Returns at most limit rows. */
    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    // Read by DbUtils when it builds the SQL.

    public Class<?> getEntityType() {
        return entityType;
    }

    public String getWhereColumn() {
        return whereColumn;
    }

    public String getWhereOperator() {
        return whereOperator;
    }

    public Object getWhereValue() {
        return whereValue;
    }

    public String getOrderColumn() {
        return orderColumn;
    }

    public boolean isOrderDescending() {
        return orderDescending;
    }

    /** The row limit, or -1 for none. */
    public int getLimit() {
        return limit;
    }
}
