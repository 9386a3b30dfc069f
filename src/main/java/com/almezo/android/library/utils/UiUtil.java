package com.almezo.android.library.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 界面工具
 */
public class UiUtil {

    /**
     * Shows content as a focusable dropdown under anchor, offset by (x, y); a touch outside
     * dismisses it.
     */
    public static PopupWindow showPopupWindow(Activity activity, View content, View anchor, int width, int height,
                                              int x, int y) {
        PopupWindow popupWindow = new PopupWindow(content, width, height, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(true);
        if (activity != null && !activity.isFinishing()) {
            popupWindow.showAsDropDown(anchor, x, y);
        }
        return popupWindow;
    }
}
