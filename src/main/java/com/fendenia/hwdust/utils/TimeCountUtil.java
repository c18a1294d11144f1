/*
 * Drives a countdown button with CountDownTimer. While the count runs, the button is disabled,
 * grey and shows the remaining seconds. When time runs out, it shows finishText, gets its blue
 * background back and accepts clicks again. The caller must call start() before any tick happens.
 */
package com.fendenia.hwdust.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import com.fendenia.hwdust.R;

public class TimeCountUtil extends CountDownTimer {
    private Button btn;
    private Activity mActivity;
    private String finishText;

    public TimeCountUtil(Activity mActivity, long millisInFuture, long countDownInterval,
                         Button btn, String finishText) {
        super(millisInFuture, countDownInterval);
        this.mActivity = mActivity;
        this.btn = btn;
        this.finishText = finishText;
    }

    @SuppressLint("NewApi")
    @Override
    public void onTick(long millisUntilFinished) {
        btn.setClickable(false);
        // Integer division truncates, so 59,800 ms left shows "59秒重新发送".
        btn.setText(millisUntilFinished / 1000 + "秒重新发送");
        btn.setBackground(mActivity.getResources().getDrawable(R.drawable.gray_round_21));
        Spannable span = new SpannableString(btn.getText().toString());//获取按钮的文字
        // Only the first two characters are red. These are the two digits while 10 or more seconds
        // remain, but the digit plus 秒 once a single digit is left, as in "9秒".
        span.setSpan(new ForegroundColorSpan(Color.RED), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        btn.setText(span);
    }

    @SuppressLint("NewApi")
    @Override
    public void onFinish() {
        btn.setText(finishText);
        btn.setClickable(true);//还原点击事件
        btn.setBackground(mActivity.getResources().getDrawable(R.drawable.blue_round_21));
    }
}
