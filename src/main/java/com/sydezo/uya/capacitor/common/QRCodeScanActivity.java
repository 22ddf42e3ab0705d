/*
 * A full-screen QR scanner that returns the decoded text to its caller. The camera path uses a
 * QR-only analyzer on a centered area, and onScanResultCallback stops further analysis and
 * finishes with the text under CameraScan.SCAN_RESULT. The photo button opens the gallery; the
 * picked image is decoded on a background thread and, if a code is found, the activity finishes
 * the same way. Otherwise a toast appears and the user can try again. The flash button toggles the
 * torch and updates its icon.
 */
package com.sydezo.uya.capacitor.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.Result;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.CameraScan;
import com.king.camera.scan.analyze.Analyzer;
import com.king.camera.scan.util.LogUtils;
import com.king.zxing.BarcodeCameraScanActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.QRCodeAnalyzer;
import com.king.zxing.util.CodeUtils;

public class QRCodeScanActivity extends BarcodeCameraScanActivity {

    /**
     * Identifies the gallery pick when its result comes back in onActivityResult.
     */
    private static final int REQUEST_CODE_PHOTO = 0x02;
    private ImageView mFlashBtn;

    /**
     * 初始化相机扫描类型
     */
    @Nullable
    @Override
    public Analyzer<Result> createAnalyzer() {
        // 初始化解码配置
        DecodeConfig decodeConfig = new DecodeConfig();
        // Only QR hints are used, and with full-area scan off, a 0.8 area ratio and zero offsets,
        // decoding is limited to a centered box instead of the whole frame.
        decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS)
                .setFullAreaScan(false)
                .setAreaRectRatio(0.8f)
                .setAreaRectVerticalOffset(0)
                .setAreaRectHorizontalOffset(0);
        return new QRCodeAnalyzer(decodeConfig);

    }

    @Override
    public void initCameraScan(@NonNull CameraScan<Result> cameraScan) {
        super.initCameraScan(cameraScan);

        // 根据需要设置CameraScan相关输入参数
        cameraScan.setPlayBeep(true);
        // Binds the flash button to the scanner; mFlashBtn must already be set by initUI before
        // this runs.
        cameraScan.bindFlashlightView(mFlashBtn);

    }

    @Override
    public void initUI() {
        // Assigned first: super.initUI() calls initCameraScan, which binds mFlashBtn.
        mFlashBtn = findViewById(R.id.flash_btn);
        super.initUI();


        // The icon is chosen after onClickFlashlight, so it is picked from the torch state after
        // the toggle.
        mFlashBtn.setOnClickListener(v -> {
            //切换闪光灯
            onClickFlashlight();

            if (getCameraScan() != null) {
                if (getCameraScan().isTorchEnabled()) {
                    mFlashBtn.setImageResource(R.drawable.baseline_flashlight_off_24);
                } else {
                    mFlashBtn.setImageResource(R.drawable.baseline_flashlight_on_24);
                }
            }
        });

        findViewById(R.id.exit_btn).setOnClickListener((v) -> {
            QRCodeScanActivity.this.finish();
        });


        findViewById(R.id.photo_btn).setOnClickListener((v) -> {
            startPickPhoto();
        });
    }


    private void startPickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        // The picked image comes back in onActivityResult under REQUEST_CODE_PHOTO.
        startActivityForResult(intent, REQUEST_CODE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data is ignored, and the camera scanner keeps running.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_PHOTO) {
                parsePhoto(data);
            }
        }
    }

    /**
     * 解析图片
     */
    private void parsePhoto(@NonNull Intent data) {
        try {
            // The bitmap is loaded on the main thread, and only QR parsing is moved to a worker; a
            // load failure goes to the catch below.
            Bitmap bitmapPic = MediaStore.Images.Media.getBitmap(
                    getContentResolver(), data.getData());
            new Thread(() -> {
                // 解析二维码
                String result = CodeUtils.parseQRCode(bitmapPic);
                // The result is posted back so the toast, setResult and finish all run on the main
                // thread.
                this.runOnUiThread(() -> {
                    LogUtils.d("result:" + result);
                    if (result == null) {
                        // No code in the photo: the user stays on the scanner and may pick another.
                        Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra(CameraScan.SCAN_RESULT, result);
                    setResult(RESULT_OK, intent);
                    finish();
                });
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while loading the image shows a read-failure toast and leaves the
            // activity open.
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onScanResultCallback(@NonNull AnalyzeResult<Result> result) {
        // Analysis is switched off first so no further frame delivers a second result while the
        // activity finishes.
        getCameraScan().setAnalyzeImage(false);

        // 识别成功后，返回数据
        Intent intent = new Intent();
        intent.putExtra(CameraScan.SCAN_RESULT, result.getResult().getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_qrcode_scan;
    }

    @Override
    public void onScanResultFailure() {
        super.onScanResultFailure();
    }
}
