/*
 * Read-only holder whose single value is a news item's HTML body.
 */
package com.almezo.anz.android.model;

/**
 * 资讯详情
 */
public class NewsDetailEntity {
    // 内容（html）
    private String content;

    public String getContent() {
        return content;
    }
}
