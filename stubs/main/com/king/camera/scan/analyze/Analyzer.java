// Stand-in for ZXingLite / camera-scan (com.king.zxing, com.king.camera.scan; not served by any registry): only the members this project calls.
package com.king.camera.scan.analyze;

/**
 * An analyzer of camera frames. The stand-in camera produces no frames, so nothing is asked of
 * it: it is handed to CameraScan and kept there.
 */
public interface Analyzer<T> {
}
