/*
 * Scans a QR code with the old Camera API. onResume opens the camera and asks for one preview
 * frame. Preview starts once both the camera and the surface exist, from whichever of onResume or
 * surfaceCreated comes second. Each frame goes to decode: on a miss another one-shot callback is
 * registered, and on a hit the camera is released and the text is returned. onPause releases the
 * camera, so it is opened again on every resume.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.hwdust.R;
import com.fendenia.hwdust.utils.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫码界面：打开相机预览，逐帧识别二维码，识别成功后把结果以"result"返回
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean mHasSurface;   // 预览界面是否已创建
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * One reader is reused for every frame, with hints set once; decode resets it after each
     * attempt.
     */
    private MultiFormatReader mReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mipca_capture);
        initView();
        // 只识别二维码
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting formats to QR_CODE keeps the reader from trying other barcode types on every
        // frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        mReader = new MultiFormatReader();
        mReader.setHints(hints);
    }

    private void initView() {
        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("扫一扫");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SurfaceView mSvPreview = (SurfaceView) findViewById(R.id.sv_capture_preview);
        mHolder = mSvPreview.getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws RuntimeException when the camera is busy or unavailable, and
            // returns null on a device with no back-facing camera; both cases end the screen.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            ToastUtil.showShort(this, "无法打开相机，请检查相机权限");
            finish();
            return;
        }
        // Rotates only the on-screen preview for portrait; frame bytes still arrive in the
        // sensor's orientation.
        mCamera.setDisplayOrientation(90);
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The focus mode is set only when listed as supported, because setParameters throws on an
        // unsupported value.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // Parameters are fetched again, so the size is what the camera actually uses, and decode
        // relies on it to read each frame.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        // 打开相机后立即注册帧回调
        mCamera.setOneShotPreviewCallback(this);
        // If the surface already exists, surfaceCreated will not fire again, so preview starts
        // here; otherwise surfaceCreated starts it.
        if (mHasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // Releasing before super.onPause frees the camera as soon as the screen leaves the
        // foreground.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // releaseCamera checks for null, so a second call after onPause does nothing.
        releaseCamera();
        super.onDestroy();
    }

    private void startPreview() {
        try {
            // Reached only with a camera and a live surface; an IOException leaves the preview
            // off.
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing the callback first stops further frames from reaching onPreviewFrame after
            // release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Set to null so onPreviewFrame and later release calls treat the camera as gone.
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes; the camera is released in onPause.
        mHasSurface = false;
    }

    // 每一帧预览数据（NV21）：取亮度部分识别二维码
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame delivered after release is dropped.
        if (mCamera == null) {
            return;
        }
        String text = decode(data);
        if (text == null) {
            // 未识别到，等待下一帧
            mCamera.setOneShotPreviewCallback(this);
            return;
        }
        // Released before finish, so the camera stops at once instead of waiting for onPause.
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra("result", text);
        setResult(RESULT_OK, intent);
        finish();
    }

    private String decode(byte[] data) {
        // An NV21 frame starts with one luminance byte per pixel, followed by colour data. For
        // 1280×720 that is 921600 luminance bytes out of 1382400, so a shorter buffer cannot hold
        // one frame.
        if (data == null || data.length < mPreviewWidth * mPreviewHeight) {
            return null;
        }
        // The crop covers the whole frame, and false means no horizontal mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
                0, 0, mPreviewWidth, mPreviewHeight, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // Uses the hints set in onCreate; a miss throws a ReaderException and gives null.
            Result result = mReader.decodeWithState(bitmap);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset in finally so state from this frame does not carry into the next.
            mReader.reset();
        }
    }
}
