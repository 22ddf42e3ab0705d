// Stand-in for ZXingLite / camera-scan (com.king.zxing, com.king.camera.scan; not served by any registry): only the members this project calls.
package com.king.camera.scan;

/**
 * One analysis result, handed to CameraScan.OnScanResultCallback.
 */
public class AnalyzeResult<T> {

    private final T result;

    public AnalyzeResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
