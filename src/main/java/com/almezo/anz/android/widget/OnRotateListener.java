/*
 * Callback receiving three float rotation values named x, y and z.
 */
package com.almezo.anz.android.widget;

interface OnRotateListener {
    void onRotate(float x, float y, float z);
}
