package com.sydezo.uya.capacitor.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.Result;
import com.king.camera.scan.j;
import com.king.camera.scan.k_2;
import com.king.zxing.BarcodeCameraScanActivity;
import com.king.zxing.b;

import n0.e_2;

public class QRCodeScanActivity extends BarcodeCameraScanActivity {

    private static final int REQUEST_CODE_PHOTO = 0x02;
    private ImageView mFlashBtn;

    /**
     * 初始化相机扫描类型
     */
    @Nullable
    @Override
    public j0.a_2 createAnalyzer() {
        // 初始化解码配置
        com.king.zxing.a_2 decodeConfig = new com.king.zxing.a_2();
        decodeConfig.p(b.c)
                .o(false)
                .m(0.8f)
                .n(0)
                .l(0);
        return new e_2(decodeConfig);

    }

    @Override
    public void initCameraScan(@NonNull k_2 cameraScan) {
        super.initCameraScan(cameraScan);

        // 根据需要设置CameraScan相关输入参数
        cameraScan.i(true);
        cameraScan.c(mFlashBtn);

    }

    @Override
    public void initUI() {
        super.initUI();
        mFlashBtn = findViewById(R.id.flash_btn);


        mFlashBtn.setOnClickListener(v -> {
            //切换闪光灯
            onClickFlashlight();

            if (getCameraScan() != null) {
                if (getCameraScan().b()) {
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
        startActivityForResult(intent, REQUEST_CODE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
            Bitmap bitmapPic = MediaStore.Images.Media.getBitmap(
                    getContentResolver(), data.getData());
            new Thread(() -> {
                // 解析二维码
                String result = o0.a_2.g(bitmapPic);
                this.runOnUiThread(() -> {
                    m0.a_2.a("result:" + result);
                    Intent intent = new Intent();
                    intent.putExtra(k_2.b, result);
                    setResult(RESULT_OK, intent);
                    finish();
                });
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScanResultCallback(@NonNull com.king.camera.scan.a_2 result) {
        getCameraScan().f(false);

        // 识别成功后，返回数据
        Intent intent = new Intent();
        intent.putExtra(k_2.b, ((Result) result.a()).getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_qrcode_scan;
    }

    @Override
    public void onScanResultFailure() {
        j.a(this);
    }
}
