/*
 * Shows the instructions layout with its title set in code and a back arrow that finishes the
 * activity. All other content comes from activity_instructions.
 */
package com.fendenia.hwdust.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.hwdust.R;

public class InstructionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("使用说明");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
