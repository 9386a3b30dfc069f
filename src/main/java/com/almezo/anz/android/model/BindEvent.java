package com.almezo.anz.android.model;

/**
 * bind 事件
 *
 */
public class BindEvent {
}
