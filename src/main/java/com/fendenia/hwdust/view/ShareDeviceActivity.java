/*
 * Creates a share link for the device passed in the intent under "device". The user edits a name,
 * picks one of three durations and toggles three authorization strings; the fields and onCreate
 * start with seven days and all three authorizations on. The confirm button runs getNet, which
 * posts name, duration and authorizations as JSON from a background thread and passes the reply
 * string to handler on the main thread. The handler turns the reply's "value" into a bitmap and
 * shows it in a centered popup, whose button captures the popup layout and saves it to the
 * gallery.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.utils.BitmapUtil;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.ScreenUtil;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备分享界面
 */
public class ShareDeviceActivity extends BaseActivity implements View.OnClickListener{
    /**
     * The three strings are the authorization names sent to the server; permissions holds the ones
     * currently enabled.
     */
    private static final String OPEARBLE = "Operate";
    private static final String VIEW = "View";
    private static final String HISTOIRY = "History";
    private NetUtils netUtils;
    private EditText et_sharedevice_editname;
    private DeviceListBean mDevice;
    private ImageView mIvTimeOne,mIvTimethree,mIvTimeSeven,mIvOperate, mIvView, mIvHistory;
    /**
     * Duration in milliseconds, computed in int arithmetic: 24*60*60*1000*7 = 604,800,000, below
     * the int limit of about 2.147e9, so it does not overflow before widening to long.
     */
    private long time=24*60*60*1000*7;
    /**
     * Each flag records whether its constant is currently in permissions. They start true because
     * onCreate adds all three.
     */
    private boolean isOperable=true,isView=true,isHistory=true;
    /**
     * Order follows insertion, so an authorization that is toggled off and back on moves to the
     * end of the JSON array.
     */
    private ArrayList<String> permissions=new ArrayList<>();
    private LinearLayout activity_share_device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);
        ImageView iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("创建设备分享");
        iv_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        netUtils=new NetUtils(this);
        // initView dereferences mDevice without a check, so the "device" extra must be present.
        mDevice = (DeviceListBean) getIntent().getSerializableExtra("device");
        // All three are added before initView so the list matches the flags' initial true values.
        permissions.add(OPEARBLE);
        permissions.add(VIEW);
        permissions.add(HISTOIRY);
        initView();
    }

    private void initView() {
        activity_share_device = (LinearLayout) findViewById(R.id.activity_share_device);
        et_sharedevice_editname = (EditText) findViewById(R.id.et_sharedevice_editname);
        // The cursor stays hidden until the field is tapped, which onClick handles.
        et_sharedevice_editname.setCursorVisible(false);
        et_sharedevice_editname.setOnClickListener(this);
        // Without a custom name, the default comes from the linked id. "UPRO12345678" gives
        // "UPRO-5678", and "AB9876543210" gives "AB-3210". The id needs at least four characters
        // for the substring calls.
        if(mDevice.getCustomize().getName()!=null){
            et_sharedevice_editname.setText(mDevice.getCustomize().getName());
        }else {
            String id = mDevice.getLinked().getId();
            if(id.contains("UPRO")){
                et_sharedevice_editname.setText("UPRO-"+id.substring(id.length()-4, id.length()));
            }else {
                et_sharedevice_editname.setText(id.substring(0, 2) + "-" + id.substring(id.length() - 4, id.length()));
            }
        }
        ImageView iv_sharedevice_clearname = (ImageView) findViewById(R.id.iv_sharedevice_clearname);
        iv_sharedevice_clearname.setOnClickListener(this);

        mIvTimeOne = (ImageView) findViewById(R.id.iv_time_one);
        mIvTimethree = (ImageView) findViewById(R.id.iv_time_three);
        mIvTimeSeven = (ImageView) findViewById(R.id.iv_time_seven);
        mIvTimeOne.setOnClickListener(this);
        mIvTimethree.setOnClickListener(this);
        mIvTimeSeven.setOnClickListener(this);

        mIvOperate = (ImageView) findViewById(R.id.iv_operate);
        mIvView = (ImageView) findViewById(R.id.iv_view);
        mIvHistory = (ImageView) findViewById(R.id.iv_history);
        mIvOperate.setOnClickListener(this);
        mIvView.setOnClickListener(this);
        mIvHistory.setOnClickListener(this);

        Button bt_sure = (Button) findViewById(R.id.bt_sharedevice);
        bt_sure.setOnClickListener(this);
    }
    /**
     * Appends the current millis to type, or returns the millis alone when type is null. For
     * example, "img" at 1000 gives "img1000".
     */
    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Checks run in order: a non-blank trimmed name, then connectivity, and only then the request
     * thread.
     */
    private void getNet() {
        final String name = et_sharedevice_editname.getText().toString().trim();
        if(TextUtils.isEmpty(name)){
            ToastUtil.showShort(this, "分享需要一个名字");
        }else {
            if(!netUtils.isNetworkConnected()){
                Toast.makeText(this, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
            }else {
                // The request runs off the main thread, and its result goes back through handler
                // because views may only be touched on the main thread.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        JSONArray jsonArray=new JSONArray();
                        // permissions is read at send time, so toggling all three off sends an
                        // empty array.
                        for(int i=0;i<permissions.size();i++){
                            jsonArray.put(permissions.get(i));
                        }
                    try {
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("name",name);
                        jsonObject.put("duration",time);
                        jsonObject.put("authorizations",jsonArray);
                        // The path uses mDevice.getId(), not the linked id. The reply is posted
                        // with what 0. On a JSONException nothing is posted, so no message
                        // appears.
                        String s = netUtils.updStatus(UrlUtils.DEVICE_LIST_ALL + "/" + mDevice.getId()+"/shareLinks",jsonObject.toString());
                        handler.obtainMessage(0,s).sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    }
                }.start();
            }
        }
    }
    /**
     * Created during field initialization on the main thread, so the no-argument Handler binds to
     * the main looper.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply after the screen was closed shows nothing: a popup needs a live window.
            if(msg.what==0&&!isFinishing()){
                String s = (String) msg.obj;
                // An empty reply string is treated as a failed creation.
                if(s.equals("")){
                    ToastUtil.showShort(ShareDeviceActivity.this,"创建失败，请重试");
                }else {
                    try {
                        JSONObject jsonObject=new JSONObject(s);
                        // The response must carry a "value" field, which is rendered into a square
                        // bitmap the size of two_three_zone. Without it creation counts as failed.
                        String value = jsonObject.getString("value");
                        Bitmap bitmap = BitmapUtil.generateBitmap(value, (int) getResources().getDimension(R.dimen.two_three_zone), (int) getResources().getDimension(R.dimen.two_three_zone));
                        showPopuwindow(bitmap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.showShort(ShareDeviceActivity.this,"创建失败，请重试");
                    }
                }
            }
        }
    };
    /**
     * Dims the activity to 0.7 alpha while the popup shows, and the dismiss listener restores it
     * to 1.
     */
    private void showPopuwindow(Bitmap bitmap) {
        PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View v = View.inflate(ShareDeviceActivity.this, R.layout.share_popupwindow, null);
        final LinearLayout ll_share = (LinearLayout) v.findViewById(R.id.ll_share_popup);
        ImageView iv_share_popup = (ImageView) v.findViewById(R.id.iv_share_popup);
        Button bt_share = (Button) v.findViewById(R.id.bt_share);
        iv_share_popup.setImageBitmap(bitmap);
        bt_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached drawing is copied before the cache is disabled, because disabling
                // releases the cache bitmap.
                ll_share.setDrawingCacheEnabled(true);
                ll_share.buildDrawingCache();
                Bitmap bmp = Bitmap.createBitmap(ll_share.getDrawingCache());
                ll_share.setDrawingCacheEnabled(false);
                // The millisecond suffix gives each save its own file name.
                saveBmp2Gallery(bmp, "ExampleCorp"+System.currentTimeMillis());
            }
        });
        popupWindow.setContentView(v);
        ScreenUtil.setBackgroundAlpha(0.7f, this);
        // A background plus focusable and outside-touchable lets the back key and taps outside
        // close the popup, and either one triggers the alpha restore.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        // 下面这句使返回键可用
        popupWindow.setFocusable(true);
        // 点击Popupwindow外部时，窗口自动关闭
        popupWindow.setOutsideTouchable(true);
        // Anchored to the root layout and centered with no offset.
        popupWindow.showAtLocation(activity_share_device, Gravity.CENTER, 0, 0);
        //popupWindow.showAtLocation(),括号里的参数是 （parent, gravity, x, y）
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ScreenUtil.setBackgroundAlpha(1f, ShareDeviceActivity.this);
            }
        });
    }
    /**
     * Stores the bitmap two ways. It writes a JPEG at quality 90 to DCIM/Camera/<picName>.jpg on
     * external storage, and it inserts it into the media store. It then broadcasts a scan request
     * for the written file.
     */
    public void saveBmp2Gallery(Bitmap bmp, String picName) {
        String fileName = null;
        File file = null;
        //系统相册目录
        String galleryPath= Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                +File.separator+"Camera"+File.separator;

        FileOutputStream outStream = null;
        try {
            file = new File(galleryPath, picName+".jpg");
            fileName = file.toString();

            // 获得输出流
            outStream = new FileOutputStream(fileName);
            if (null != outStream) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            }

        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This inserts the bitmap itself into the media store, separate from the JPEG file written
        // above, and uses fileName as its title.
        MediaStore.Images.Media.insertImage(ShareDeviceActivity.this.getContentResolver(), bmp, fileName, null);
        // The scan broadcast asks the media scanner to index the JPEG written to DCIM/Camera.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
        ToastUtil.showShort(ShareDeviceActivity.this, "图片保存成功");
    }
    @Override
    public void onClick(View v) {
        // Dispatches clicks for the name field, the clear icon, the three duration icons, the
        // three authorization toggles and the confirm button.
        switch (v.getId()){
            case R.id.et_sharedevice_editname:
                et_sharedevice_editname.setCursorVisible(true);
                break;
            case R.id.iv_sharedevice_clearname:
                et_sharedevice_editname.setText("");
                break;
            case R.id.iv_time_one:
                // One day is 86,400,000 ms. The chosen option shows setting_off and the other two
                // show setting_on.
                time=24*60*60*1000;
                mIvTimeOne.setImageResource(R.mipmap.setting_off);
                mIvTimethree.setImageResource(R.mipmap.setting_on);
                mIvTimeSeven.setImageResource(R.mipmap.setting_on);
                break;
            case R.id.iv_time_three:
            	// Three days is 259,200,000 ms.
            	time=24*60*60*1000*3;
            	mIvTimeOne.setImageResource(R.mipmap.setting_on);
	            mIvTimethree.setImageResource(R.mipmap.setting_off);
	            mIvTimeSeven.setImageResource(R.mipmap.setting_on);
            	break;
            case R.id.iv_time_seven:
            	time=24*60*60*1000*7;
            	mIvTimeOne.setImageResource(R.mipmap.setting_on);
            	mIvTimethree.setImageResource(R.mipmap.setting_on);
            	mIvTimeSeven.setImageResource(R.mipmap.setting_off);
            	break;
            case R.id.iv_operate:
                // The flag ensures the constant is added only when absent and removed only when
                // present, so the list never holds duplicates. An enabled authorization shows
                // setting_off.
                if(isOperable){
                    isOperable=false;
                    permissions.remove(OPEARBLE);
                    mIvOperate.setImageResource(R.mipmap.setting_on);
                }else {
                    isOperable=true;
                    permissions.add(OPEARBLE);
                    mIvOperate.setImageResource(R.mipmap.setting_off);
                }
                break;
            case R.id.iv_view:
                if(isView){
                    isView=false;
                    permissions.remove(VIEW);
                    mIvView.setImageResource(R.mipmap.setting_on);
                }else {
                    isView=true;
                    permissions.add(VIEW);
                    mIvView.setImageResource(R.mipmap.setting_off);
                }
                break;
            case R.id.iv_history:
                if(isHistory){
                    isHistory=false;
                    permissions.remove(HISTOIRY);
                    mIvHistory.setImageResource(R.mipmap.setting_on);
                }else {
                    isHistory=true;
                    permissions.add(HISTOIRY);
                    mIvHistory.setImageResource(R.mipmap.setting_off);
                }
                break;
            case R.id.bt_sharedevice:
                // Sends the name, duration and authorizations as they stand at the moment of the
                // click.
                getNet();
                break;
            default:
                break;
        }
    }
}
