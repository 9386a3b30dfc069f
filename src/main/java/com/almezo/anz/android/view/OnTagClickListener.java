/*
 * Callback for a click on a FlowTagLayout child at a given position.
 */
package com.almezo.anz.android.view;

import android.view.View;

public interface OnTagClickListener {
    void onItemClick(FlowTagLayout parent, View view, int position);
}
