// Stand-in for ZXingLite / camera-scan (com.king.zxing, com.king.camera.scan; not served by any registry): only the members this project calls.
package com.king.zxing;

import com.google.zxing.Result;
import com.king.camera.scan.BaseCameraScanActivity;

/**
 * The scan screen for zxing results.
 */
public abstract class BarcodeCameraScanActivity extends BaseCameraScanActivity<Result> {
}
