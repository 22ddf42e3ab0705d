/*
 * Forwards writes to a delegate sink while counting the bytes passing through and reporting them
 * under a request id. Reports need a changed percentage and more than a second since the last one,
 * except that reaching 100% always reports. With an unknown or zero total nothing is reported.
 */
package com.sydezo.uya.capacitor.http.plugin;

import android.util.Log;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

/**
 * 这个 Forwarding 是用来在写入请求体的时候累加计算已上传的流量，并返回给 listener 监听器
 */
public class ProgressSink extends ForwardingSink {

    private static final String TAG = ProgressSink.class.toString();

    private MultipartProgressListener listener;
    private long currentLength;

    private long total;
    private String requestId;
    /**
     * 最新回调的百分比
     */
    private int latestCallbackPercent;
    private long latestCallbackTime;

    /**
     * Sets the delegate to forward all calls to.
     *
     * @param delegate 被转发的 Sink
     * @param requestId 请求ID
     * @param totalByteLength 需要上传的总字节数
     * @param listener 进度监听器
     */
    public ProgressSink(Sink delegate, String requestId, long totalByteLength, MultipartProgressListener listener) {
        super(delegate);
        this.listener = listener;
        this.currentLength = 0;
        this.requestId = requestId;
        this.total = totalByteLength;
        this.latestCallbackTime = 0;
        this.latestCallbackPercent = 0;
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        // Bytes are counted only after forwarding succeeds, so a failed write is never reported.
        super.write(source, byteCount);

        // 在接口中返回上传进度
        currentLength += byteCount;
        if (total <= 0) {
            // 长度未知（-1）时没有百分比，不回调
            return;
        }

        Integer pecentage = Integer.parseInt((100 * currentLength / total) + "");
        long nowMillis = System.currentTimeMillis();
        // The listener is called without a null check, so it must be set whenever total is
        // positive; for example 30000 of 120000 bytes gives 25.
        if ((pecentage != latestCallbackPercent && nowMillis-latestCallbackTime>1000) || pecentage == 100) {
            // 通知Capacitor webview，上传进度，百分之百也回调
            listener.onProgress(requestId, currentLength, total);
            Log.d(TAG, "upload loaded: " + currentLength + ", total: " + total + ", pec: " + pecentage);

            // 缓存本次回调的百分比和时间
            latestCallbackPercent = pecentage;
            latestCallbackTime = nowMillis;
        }
    }
}
