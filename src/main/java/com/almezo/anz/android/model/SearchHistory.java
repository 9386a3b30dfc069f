package com.almezo.anz.android.model;

/**
 * 搜索历史
 *
 * A row of the search history table. The database helper maps each field to a column and uses
 * the int id as the autoincrement key.
 */
public class SearchHistory {
    private int id;
    // 搜索词
    private String text;
    // 保存时间（毫秒）
    private long date;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * The suggestion lists show the term itself; the filter of the suggestion list needs a
     * non-null string.
     */
    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
