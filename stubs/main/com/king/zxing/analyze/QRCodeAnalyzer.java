// Stand-in for ZXingLite / camera-scan (com.king.zxing, com.king.camera.scan; not served by any registry): only the members this project calls.
package com.king.zxing.analyze;

import com.google.zxing.Result;
import com.king.camera.scan.analyze.Analyzer;
import com.king.zxing.DecodeConfig;

/**
 * The QR-code analyzer of the scan screen, holding its DecodeConfig. The stand-in camera produces
 * no frames, so it is never asked to decode one.
 */
public class QRCodeAnalyzer implements Analyzer<Result> {

    private final DecodeConfig decodeConfig;

    public QRCodeAnalyzer(DecodeConfig decodeConfig) {
        this.decodeConfig = decodeConfig;
    }
}
