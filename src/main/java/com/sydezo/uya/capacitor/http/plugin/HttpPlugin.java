/*
 * Exposes request and cancel to the web layer as the UyaHttp Capacitor plugin, passing both to
 * HttpHandler. When a request asks for progress, events named onProgress_ plus the request id
 * carry loaded and total byte counts.
 */
package com.sydezo.uya.capacitor.http.plugin;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(name = "UyaHttp", permissions={
    @Permission(
        strings={ Manifest.permission.WRITE_EXTERNAL_STORAGE },
        alias="HttpWrite"
    ),
    @Permission(
        strings={ Manifest.permission.READ_EXTERNAL_STORAGE },
        alias="HttpRead"
    )
})
public class HttpPlugin extends Plugin {

    @Override
    public void load() {
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        HttpHandler.cancel(call);
        call.resolve();
    }

    @PluginMethod
    public void request(PluginCall call) {
        try {
            boolean progress = call.getBoolean("progress", false);
            // Without progress the listener is null and no progress events are sent.
            MultipartProgressListener listener = progress ? new HttpPluginProgressListener() : null;
            HttpHandler.request(getContext(), call, listener);
        } catch (Exception e) {
            // Errors raised while building the request, such as an invalid file URI, land here;
            // errors after sending are handled by HttpResponseCallback.
            call.reject("Error", e);
        }
    }

    public class HttpPluginProgressListener implements MultipartProgressListener {

        /**
         * 上传和下载的进度
         * @param requestId 请求ID
         * @param loaded 进度（单位字节）
         * @param total 总数（单位字节）
         */
        @Override
        public void onProgress(String requestId, long loaded, long total) {
            JSObject obj = new JSObject();
            obj.put("loaded", loaded);
            obj.put("total", total);
            notifyListeners("onProgress_" + requestId, obj);
        }
    }
}
