/*
 * Shows the user's avatar from the image extra and replaces it with a picked gallery image. A
 * picked image is copied into the cache directory, then uploaded with UploadImage. The callback
 * reads the new address from the JSON field value, writes it into the locally stored user record
 * under customize.avatar, and shows it. UI work after the upload goes through showResult, which
 * posts to the UI thread, so the callback can run on any thread.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.utils.HttpResponseCallBack;
import com.fendenia.hwdust.utils.SPUtil;
import com.fendenia.hwdust.utils.SQLiteUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UploadImage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * 头像界面：查看头像，选择图片上传为新头像
 */
public class FaceImageActivity extends BaseActivity {
    /**
     * Ties the gallery pick started in initView to the check in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private ImageView mIvFace;
    private SPUtil mSpUtil;
    private SQLiteUtils sqLiteUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_image);
        mSpUtil = SPUtil.getInstance(this);
        sqLiteUtils = new SQLiteUtils(this);
        initView();
        // An absent or empty extra shows the bundled default avatar.
        showImage(getIntent().getStringExtra("image"));
    }

    private void initView() {
        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("头像");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIvFace = (ImageView) findViewById(R.id.iv_face_image);
        Button mBtChoose = (Button) findViewById(R.id.bt_face_choose);
        mBtChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external image store lets the user choose one image, whose
                // content Uri comes back in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            }
        });
    }

    // 显示头像：图片地址需带上cookie
    private void showImage(String url) {
        // A null or empty address falls back to the bundled userface image.
        if (TextUtils.isEmpty(url)) {
            mIvFace.setImageResource(R.mipmap.userface);
        } else {
            // The cookie is read from SPUtil when the request is built, so each call sends the
            // value current at that moment.
            GlideUrl cookie = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Cookie", mSpUtil.getCookie()).build());
            Glide.with(this).load(cookie).asBitmap().into(mIvFace);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, a cancelled pick, or a result without a Uri is ignored.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picker returns a content Uri, while the upload takes a File, so the image is
            // copied first.
            File file = copyToCache(data.getData());
            if (file == null) {
                ToastUtil.showShort(this, "头像修改失败");
                return;
            }
            // The name sent is always avatar.png, because copyToCache writes only that file.
            UploadImage.okHttpUpload("file", file.getName(), file, new HttpResponseCallBack() {
                @Override
                public void response(Response response) throws IOException {
                    String url = null;
                    if (response.isSuccessful()) {
                        try {
                            // Any RuntimeException here, such as a body that is not a JSON object
                            // or has no value field (get returns null, so getAsString throws),
                            // leaves url null and takes the failure path.
                            JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                            url = body.get("value").getAsString();
                        } catch (RuntimeException e) {
                            url = null;
                        }
                    }
                    // Closed on both paths, after the body has been read.
                    response.close();
                    if (url == null) {
                        showResult(null);
                    } else {
                        // Only a parsed address is saved; a failed upload leaves the stored user
                        // untouched.
                        saveAvatar(url);
                        showResult(url);
                    }
                }

                @Override
                public void error(Exception e) {
                    showResult(null);
                }
            });
        }
    }

    // 把选中的图片复制到缓存目录
    private File copyToCache(Uri uri) {
        // The same cache file is truncated and rewritten on every pick, so only the latest image
        // is kept.
        File file = new File(getCacheDir(), "avatar.png");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            // openInputStream can return null, and that counts as a failed copy.
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            // An IOException while opening or copying makes the caller show the failure toast.
            return null;
        }
        return file;
    }

    // 更新本地保存的用户信息中的头像地址
    private void saveAvatar(String url) {
        // The user record is a JSON string stored under the key user; without it, nothing is
        // saved.
        String user = sqLiteUtils.selectById("user");
        if (TextUtils.isEmpty(user)) {
            return;
        }
        JsonObject jsonObject = JsonParser.parseString(user).getAsJsonObject();
        // An existing customize object is reused so its other fields survive; a missing or
        // non-object value is replaced by a new object.
        JsonObject customize = jsonObject.has("customize") && jsonObject.get("customize").isJsonObject()
                ? jsonObject.getAsJsonObject("customize") : new JsonObject();
        customize.addProperty("avatar", url);
        jsonObject.add("customize", customize);
        // The whole updated JSON is written back under the same key.
        sqLiteUtils.update(jsonObject.toString(), "user");
    }

    /**
     * null means failure; an address shows the new image and a success toast.
     */
    private void showResult(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (url == null) {
                    ToastUtil.showShort(FaceImageActivity.this, "头像修改失败");
                } else {
                    showImage(url);
                    ToastUtil.showShort(FaceImageActivity.this, "头像修改成功");
                }
            }
        });
    }
}
