package com.almezo.anz.android.model;

import java.io.Serializable;

/**
 * 资讯分类
 *
 * Serializable, because each category page receives its entity as a fragment argument.
 */
public class HomeCategoryEntity implements Serializable {
    // 分类id
    private long id;
    // 分类名称
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
