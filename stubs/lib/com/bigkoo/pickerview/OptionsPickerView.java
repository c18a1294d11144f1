/*
 * Stand-in for Android-PickerView 3.x's OptionsPickerView: show() opens a dialog listing the middle
 * column's items with the chosen second index selected; choosing an item calls
 * onOptionsSelect(0, index, 0, the dialog's list view) and closes the dialog. The outer columns
 * are kept but not shown.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private final int option2;
    private List<T> options1Items;
    private List<T> options2Items;
    private List<T> options3Items;

    private OptionsPickerView(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.option2 = builder.option2;
    }

    public void setNPicker(List<T> options1Items, List<T> options2Items, List<T> options3Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
        this.options3Items = options3Items;
    }

    public void show() {
        CharSequence[] items = new CharSequence[options2Items.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(options2Items.get(i));
        }
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, option2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOptionsSelect(0, which, 0, ((AlertDialog) dialog).getListView());
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int option2;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Only the second index is kept, and option1 is ignored; the library's picker preselects
         * both columns.
         */
        public Builder setSelectOptions(int option1, int option2) {
            this.option2 = option2;
            return this;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<T>(this);
        }
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3, View v);
    }
}
