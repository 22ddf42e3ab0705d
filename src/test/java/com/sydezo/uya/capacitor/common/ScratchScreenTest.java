package com.sydezo.uya.capacitor.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.king.zxing.util.CodeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import java.io.*;
import qrcode.QrCodeGenerator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchScreenTest {
  @Test public void t() throws Exception {
    Bitmap b = QrCodeGenerator.createQrCode("from photo", 400, null, 0.2f);
    System.out.println("GEN " + b.getWidth() + "x" + b.getHeight() + " px00=" + Integer.toHexString(b.getPixel(0,0)) + " px10=" + Integer.toHexString(b.getPixel(10,10)));
    long t0 = System.currentTimeMillis();
    System.out.println("DIRECT " + CodeUtils.parseQRCode(b) + " " + (System.currentTimeMillis()-t0));
    File f = File.createTempFile("qr", ".png");
    try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    Bitmap c = BitmapFactory.decodeFile(f.getPath());
    System.out.println("FILE " + c.getWidth() + "x" + c.getHeight() + " cfg=" + c.getConfig() + " px10=" + Integer.toHexString(c.getPixel(10,10)));
    t0 = System.currentTimeMillis();
    System.out.println("DECODED " + CodeUtils.parseQRCode(c) + " " + (System.currentTimeMillis()-t0));
  }
}
