/*
 * Read-only news list row carrying an id, a title and a summary, each returned unchanged by a
 * getter.
 */
package com.almezo.anz.android.model;

/**
 * 资讯列表项
 */
public class NewsItemEntity {
    private long id;
    // 标题
    private String title;
    // 摘要
    private String description;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
