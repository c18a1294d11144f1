/*
 * Lets the user choose between two ways of adding a device. Both rows open ScanGuideActivity, and
 * the only difference is the type extra passed along: "my" for the first row and "other" for the
 * second.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendenia.hwdust.R;
import com.fendenia.hwdust.utils.NetUtils;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    private NetUtils netUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("添加设备");
        ImageView iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
        iv_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        LinearLayout ll_add_device1 = (LinearLayout) findViewById(R.id.ll_add_device1);
        LinearLayout ll_add_device2 = (LinearLayout) findViewById(R.id.ll_add_device2);
        // Both rows share this activity as their listener, and onClick tells them apart by view
        // id.
        ll_add_device1.setOnClickListener(this);
        ll_add_device2.setOnClickListener(this);
        netUtils = new NetUtils(this);

    }

    @Override
    public void onClick(View view) {
        // Each case builds a fresh intent. The back arrow has its own listener and never reaches
        // this switch, and any other id does nothing.
        switch (view.getId()) {
            case R.id.ll_add_device1:
                Intent intent = new Intent(this, ScanGuideActivity.class);
                intent.putExtra("type", "my");
                startActivity(intent);
                break;
            case R.id.ll_add_device2:
                Intent intent2 = new Intent(this, ScanGuideActivity.class);
                intent2.putExtra("type", "other");
                startActivity(intent2);
                break;
            default:
                break;
        }
    }
}
