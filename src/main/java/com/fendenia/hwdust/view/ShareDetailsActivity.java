/*
 * Shows a bitmap made from a device's share ID and lets the user either revoke the share or go on
 * sharing. onCreate reads the DeviceListBean and the share ID from the intent, renders the ID into
 * a square image and wires up two buttons. Revoking sends a DELETE on a worker thread, and the
 * handler reports the returned code on the main thread. Continuing opens ShareDeviceActivity with
 * the same device and closes this screen.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.utils.BitmapUtil;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

/**
 * 分享详情界面：显示分享二维码以及提供取消分享功能
 */
public class ShareDetailsActivity extends BaseActivity {
    // UI控件
    private TextView tv_title;
    private ImageView iv_top_back, iv_share_details_code;
    private Button bt_share_details_goon, bt_share_details_delete;

    /**
     * Only passed on to ShareDeviceActivity; nothing in this screen reads its fields.
     */
    private DeviceListBean mDevice; // 设备
    private String mShareId;        // 分享ID
    private NetUtils netUtils;      // 网络请求工具类
    /**
     * Only code 200 closes the screen. Any other code keeps it open and shows a failure toast.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                int code = (int) msg.obj;
                if (code == 200) {
                    ToastUtil.showShort(ShareDetailsActivity.this, "该分享已失效");
                    finish();
                } else {
                    ToastUtil.showShort(ShareDetailsActivity.this, "操作失败");
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_details);

        // 标题栏初始化
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("分享详情");
        iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
        iv_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 获取传过来的设备和分享ID
        Intent intent = getIntent();
        mDevice = (DeviceListBean) intent.getSerializableExtra("mDevice");
        mShareId = intent.getStringExtra("shareId");

        // 控件初始化
        iv_share_details_code = (ImageView) findViewById(R.id.iv_share_details_code);
        bt_share_details_goon = (Button) findViewById(R.id.bt_share_details_goon);
        bt_share_details_delete = (Button) findViewById(R.id.bt_share_details_delete);

        // 生成二维码
        Bitmap bitmap = BitmapUtil.generateBitmap(mShareId, (int) getResources().getDimension(R.dimen.two_three_zone), (int) getResources().getDimension(R.dimen.two_three_zone));
        iv_share_details_code.setImageBitmap(bitmap);

        netUtils = new NetUtils(this);

        // 设置点击事件
        // 取消分享
        bt_share_details_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 请求网络
                new Thread() {
                    public void run() {
                        super.run();
                        // Sends DELETE {DEVICE_LIST_ALL}/shares/{shareId} and forwards the
                        // returned int code unchanged as message 0.
                        int code = netUtils.doNetType(UrlUtils.DEVICE_LIST_ALL + "/shares/" + mShareId, "DELETE");
                        handler.obtainMessage(0, code).sendToTarget();
                    }
                }.start();
            }
        });
        // 继续分享
        bt_share_details_goon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareDetailsActivity.this, ShareDeviceActivity.class);
                // 把需要分享的设备传入分享界面
                intent.putExtra("device", mDevice);
                startActivity(intent);
                // Finished right away, so going back from the share screen skips this one.
                finish();
            }
        });
    }
}
