package com.almezo.anz.android.view;

import java.util.List;

/**
 * @Description: If used select mode listener
 */

public interface OnTagSelectListener {
    /**
     * Reports the positions of the tags currently selected in parent.
     */
    void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);
}
