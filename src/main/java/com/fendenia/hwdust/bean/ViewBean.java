/*
 * Bundles three Android views passed in together so callers reach them as one object; the
 * constructor checks none of them for null.
 */
package com.fendenia.hwdust.bean;

import android.view.View;
import android.widget.TextView;

public class ViewBean {

    public View view;
    public TextView textView;
    public View lineView;

    public ViewBean(View view, TextView textView, View lineView) {
        this.view = view;
        this.textView = textView;
        this.lineView = lineView;
    }
}
