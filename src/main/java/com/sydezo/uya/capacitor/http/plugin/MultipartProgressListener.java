/*
 * Receives progress for a request id as bytes loaded out of a total.
 */
package com.sydezo.uya.capacitor.http.plugin;

/**
 * 进度监听器
 *
 */
public interface MultipartProgressListener {
    void onProgress(String requestId, long loaded, long total);
}
