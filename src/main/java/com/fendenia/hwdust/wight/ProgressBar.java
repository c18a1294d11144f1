/*
 * Builds, without showing it, a title-less dialog with a platform spinner and the given text side
 * by side; the caller shows and dismisses it.
 */
package com.fendenia.hwdust.wight;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a loading dialog: a spinner with a text beside it.
 */
public class ProgressBar {

    public static Dialog createLoadingDialog(Context context, String text) {
        // 16 dp in pixels: at density 2.0 this is 32 px, used for the outer padding and the gap
        // before the text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // Fully qualified because this class's own name hides android.widget.ProgressBar.
        android.widget.ProgressBar spinner = new android.widget.ProgressBar(context);
        layout.addView(spinner);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);
        Dialog dialog = new Dialog(context);
        // requestWindowFeature has to come before setContentView, or the window rejects it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }
}
