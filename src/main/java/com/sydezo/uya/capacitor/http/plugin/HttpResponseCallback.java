/*
 * Receives the OkHttp outcome of one request and settles its plugin call. A response becomes an
 * object with status, headers, requestId, url and data. A successful JSON body is passed as text,
 * another successful body is written to downloadPath with throttled progress, and an error status
 * yields its reason phrase. HttpHandler may swap the plugin call and listener mid-request, so the
 * newest caller gets the result. Completion, failure and cancel each remove the id from
 * HttpHandler.callMap.
 */
package com.sydezo.uya.capacitor.http.plugin;

import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HttpResponseCallback implements Callback {

    private static final String TAG = HttpResponseCallback.class.toString();

    private MultipartProgressListener progressListener;
    private PluginCall pluginCall;
    private Call reqCall;
    private String downloadPath;
    /**
     * 最新回调的百分比
     */
    private int latestCallbackPercent;
    /**
     * 最新回调的时间
     */
    private long latestCallbackTime;
    /**
     * 是否是断点续传
     */
    private boolean isContinueDownload;
    private String requestId;

    /**
     * Same as passing a null listener.
     */
    public HttpResponseCallback(String requestId, Call reqCall, PluginCall pluginCall) {
        this(requestId, reqCall, pluginCall, null);
    }

    public HttpResponseCallback(String requestId, Call reqCall, PluginCall pluginCall, MultipartProgressListener progressListener) {
        this.requestId = requestId;
        this.pluginCall = pluginCall;
        this.reqCall = reqCall;
        this.progressListener = progressListener;
        latestCallbackPercent = 0;
        latestCallbackTime = 0;
        isContinueDownload = false;
    }

    /**
     * A successful non-JSON response needs downloadPath set; with a null path opening the file
     * throws, and onResponse turns that into a rejection.
     */
    private JSObject buildResponse(Response response) {
        JSObject ret = new JSObject();
        ret.put("status", response.code());
        // one entry per header name, several values joined by ", "
        JSObject headers = new JSObject();
        for (String name : response.headers().names()) {
            headers.put(name, TextUtils.join(", ", response.headers(name)));
        }
        ret.put("headers", headers);
        ret.put("requestId", requestId);
        ret.put("url", reqCall.request().url().url().toString());

        if (response.isSuccessful()) {
            String contentType = response.header("Content-Type");

            // A substring test, so "application/json; charset=utf-8" also counts as JSON.
            if (contentType != null && contentType.contains("application/json")) {
                String responseStr;
                try {
                    responseStr = response.body().string();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                ret.put("data", responseStr);
            } else {
                // This is -1 when the server sends no length, which stops per-chunk progress in
                // downloadProgress.
                long totalContentLength = response.body().contentLength();
                InputStream inputStream = response.body().byteStream();
                FileOutputStream fileOutputStream = null;
                long total = 0;
                try {
                    // Appends when resuming so new bytes follow those already on disk; otherwise
                    // the file is truncated.
                    fileOutputStream = new FileOutputStream(this.downloadPath, isContinueDownload);

                    byte[] buffer = new byte[1024];
                    int byteRead = 0;

                    // 读取字节流到字节数组
                    while ((byteRead = inputStream.read(buffer)) > 0) {
                        //将byteRead个字节的数据，从buffer，写出到fileOutputStream
                        fileOutputStream.write(buffer, 0, byteRead);
                        // 统计总长度
                        total = total + byteRead;
                        // 通知Capacitor webview，下载进度（百分比有变化且距上次回调超过1秒时才回调）
                        downloadProgress(total, totalContentLength, false);
                    }
                } catch (IOException e) {
                    // Rethrown so onResponse's catch rejects the plugin call.
                    throw new RuntimeException(e);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // 通知Capacitor webview，下载完成后100%回调一次，确保每个都回调到（按实际写入的字节数，长度未知时也对）
                downloadProgress(total, total, true);

                JSObject result = new JSObject();
                // A downloaded file yields data {code: 0} instead of the body.
                result.put("code", 0);

                ret.put("data", result);
            }
        } else {
            // Error statuses carry only the HTTP reason phrase; the body is not read.
            ret.put("data", response.message());
        }
        response.close();
        return ret;
    }

    /**
     * 回调下载进度给Capacitor webview
     * @param loadedByteLength 当前已下载的字节总数
     * @param totalByteLength 全部下载的字节数
     * @param needFinalCallback 是否需要最终100%回调
     */
    private void downloadProgress(long loadedByteLength, long totalByteLength, boolean needFinalCallback) {
        // Counts cover only this response's bytes, so a resumed download reports from zero against
        // this response's length.
        if(progressListener == null){
            return;
        }

        if (needFinalCallback) {
            // 最后一次百分之百回调，每个都要回调，确保能拿到下载完成的信息
            progressListener.onProgress(requestId, loadedByteLength, totalByteLength);
            Log.d(TAG, "loaded: " + loadedByteLength + ", total: " + totalByteLength);
            return;
        }

        if (totalByteLength <= 0) {
            // 长度未知（-1）时没有百分比，只在下载完成时回调
            return;
        }
        // For example 512000 of 1024000 bytes gives 50; division floors, so 100 appears only when
        // every byte has arrived.
        Integer pecentage = Integer.parseInt((100 * loadedByteLength / totalByteLength) + "");
        long nowMillis = System.currentTimeMillis();

        // Needs a changed percentage and more than a second since the last report;
        // latestCallbackTime starts at 0, so the first change reports at once.
        if (pecentage != latestCallbackPercent && nowMillis-latestCallbackTime>1000) {
            // 通知Capacitor webview，下载进度
            progressListener.onProgress(requestId, loadedByteLength, totalByteLength);
            Log.d(TAG, "loaded: " + loadedByteLength + ", total: " + totalByteLength + ", pec: " + pecentage);

            // 缓存本次回调的百分比和时间
            latestCallbackPercent = pecentage;
            latestCallbackTime = nowMillis;
        }
    }

    /**
     * Removing the id lets a later request with the same id start fresh.
     */
    public void cancel() {
        reqCall.cancel();
        HttpHandler.callMap.remove(requestId);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Rejects whichever plugin call is attached now, possibly a later one that reused this id.
        HttpHandler.callMap.remove(requestId);

        e.printStackTrace();

        pluginCall.reject("IO Error", e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            JSObject ret = buildResponse(response);
            pluginCall.resolve(ret);
        } catch (Exception e) {
            pluginCall.reject(e.getMessage(), e);
        } finally {
            // Removed whether or not building the response succeeded, so the id can be reused.
            HttpHandler.callMap.remove(requestId);
        }
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public PluginCall getPluginCall() {
        return pluginCall;
    }

    public MultipartProgressListener getProgressListener() {
        return progressListener;
    }

    public Call getReqCall() {
        return reqCall;
    }

    /**
     * Must be set before enqueueing, as the response thread reads both values.
     */
    public void setDownloadPath(String downloadPath, boolean isContinueDownload) {
        this.downloadPath = downloadPath;
        this.isContinueDownload = isContinueDownload;
    }

    /**
     * Used by HttpHandler when a new plugin call arrives with an id already in flight.
     */
    public void setPluginCall(PluginCall pluginCall) {
        this.pluginCall = pluginCall;
    }

    public void setProgressListener(MultipartProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setReqCall(Call reqCall) {
        this.reqCall = reqCall;
    }
}
