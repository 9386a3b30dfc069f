package com.almezo.anz.android.model;

/**
 * 关闭 Activity 事件
 *
 */
public class CloseActivityEvent {
}
