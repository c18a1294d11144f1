/*
 * Dims or restores an activity's whole window by setting the window's alpha, then passing the
 * changed attributes back through setAttributes so the new value takes effect.
 */
package com.fendenia.hwdust.utils;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenUtil {

    /**
     * 设置窗口背景透明度，1f为不透明
     */
    public static void setBackgroundAlpha(float alpha, Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
}
