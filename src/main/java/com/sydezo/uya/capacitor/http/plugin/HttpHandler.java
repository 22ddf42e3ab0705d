/*
 * Builds HTTP requests from plugin calls, sends them on one shared OkHttp client and cancels them
 * by request id. request turns the call's data into a form, multipart or JSON body according to
 * the Content-Type header and appends params as a query string. It then registers an
 * HttpResponseCallback in callMap and enqueues the call. callMap is the state shared with
 * HttpResponseCallback, which removes its entry when the call ends or is cancelled, and cancel
 * looks callbacks up there.
 */
package com.sydezo.uya.capacitor.http.plugin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;

public class HttpHandler {

    private static final String TAG = HttpHandler.class.toString();

    /**
     * Applied to "file." plus a lower-cased extension, so only the extension decides whether a
     * name counts as an image.
     */
    private static final Pattern IMAGE_PATTERN = Pattern.compile(".+(.jpeg|.jpg|.png|.gif)$");
    /**
     * Requests in flight by request id; it is a concurrent map because OkHttp runs callbacks on
     * its own dispatcher threads.
     */
    public static final ConcurrentHashMap<String, HttpResponseCallback> callMap = new ConcurrentHashMap<>();
    /**
     * Seeded with the current time in milliseconds and incremented on every request call, because
     * the default argument is evaluated even when a requestId is given.
     */
    public static long defaultReqId = System.currentTimeMillis();

    /**
     * Shared by every request: connecting may take up to 30 seconds and each read may wait up to
     * 60.
     */
    static final OkHttpClient HTTP_CLIENT =
            new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();


    private static void addFormDataPart(Context context, MultipartProgressBody.Builder builder, String key, String value) throws Exception {
        if (value.startsWith("file://")) {
            File file = parseFileUrl(value);
            RequestBody fileRBody = RequestBody.create(
                    fileNameToMediaType(file.getName()),
                    file);

            builder.addFormDataPart(key, file.getName(), fileRBody);
        } else if (value.startsWith("content://")) {
            // Filled with the display name by createRequestBody; it stays empty when the provider
            // gives none.
            StringBuilder fileName = new StringBuilder();
            RequestBody requestBody = createRequestBody(context, Uri.parse(value), fileName);
            builder.addFormDataPart(key, fileName.toString(), requestBody);
        } else {
            builder.addFormDataPart(key, value);
        }
    }

    /**
     * Rejects only when requestId is missing; an unknown or finished id still resolves, as there
     * is nothing to cancel.
     */
    public static void cancel(PluginCall call) {
        String requestId = call.getString("requestId", null);
        if (requestId == null) {
            call.reject("Missing parameter: " + "requestId");
            return;
        }

        HttpResponseCallback callback = HttpHandler.callMap.get(requestId);
        if (callback != null) {
            // OkHttp then reports the cancelled call to onFailure, which rejects the request's
            // plugin call.
            callback.cancel();
            Log.i(TAG, "http cancel request " + requestId);
        }

        call.resolve();
    }

    /**
     * The stream is opened here, so an unopenable URI fails at once, but it is read only when
     * OkHttp writes the body; name and size come from the provider query, else an empty name and
     * unknown length.
     */
    private static RequestBody createRequestBody(Context context, final Uri uri, StringBuilder sb) throws FileNotFoundException {
        if (uri == null) {
            throw new NullPointerException("uri == null");
        }

        final InputStream inputStream = context.getContentResolver().openInputStream(uri);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // -1: the size is unknown (no cursor, no size column or a null size), so the body is sent
        // with no declared length.
        Long fileSize = -1L;
        String fileName = "";

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                    fileSize = cursor.getLong(sizeIndex);
                }
                // Throws when there is no display name column; the catch below swallows it,
                // keeping any size already read.
                fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                sb.append(fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        MediaType type = fileNameToMediaType(fileName);
        final Long finalFileSize = fileSize;

        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public long contentLength() throws IOException {
                return finalFileSize;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (final Source source = Okio.source(inputStream)) {
                    sink.writeAll(source);
                }
            }
        };
    }

    /**
     * For example "Photo.PNG" gives ext "png", "file.png" matches, and the result is image/png;
     * "notes.txt" or a name without a dot gets application/octet-stream.
     */
    private static MediaType fileNameToMediaType(String fileName) {
        // check image
        int lastIndex = fileName.lastIndexOf(".");
        if (lastIndex != -1) {
            String ext =  fileName.substring(lastIndex + 1).toLowerCase();
            if (IMAGE_PATTERN.matcher("file." + ext).matches()) {
                return MediaType.parse("image/" + ext);
            }
        }
        // other
        return MediaType.get("application/octet-stream");
    }

    private static File parseFileUrl(String value) throws Exception {
        Uri fileUri = Uri.parse(value);
        if (fileUri.getScheme() == null || fileUri.getScheme().equals("file")) {
            return new File(fileUri.getPath());
        }
        throw new Exception("Invalid file uri");
    }

    /**
     * Synchronized so the callMap lookup and the later put act as one step across concurrent
     * calls. A repeated request id sends nothing new: the new plugin call and listener are
     * attached to the request already in flight.
     */
    public static synchronized void request(Context context, PluginCall call, MultipartProgressListener progressListener) throws Exception {
        String url = call.getString("url", "");
        String method = call.getString("method", "").toUpperCase();
        JSObject headers = call.getObject("headers", null);
        JSObject params = call.getObject("params", null);
        Object data = null;
        RequestBody requestData = null;
        String requestId = call.getString("requestId", "" + defaultReqId++);
        String downloadPath = call.getString("downloadPath", null);
        // 是否是断点续传
        boolean isContinueDownload = false;
        // Needs a downloadPath and a non-zero integer offset in params; the offset is still sent
        // as a query parameter, and the flag only makes the response append to the file.
        if (null != downloadPath && !downloadPath.isEmpty()) {
            if (params != null && params.has("offset")) {
                Integer offset = params.getInteger("offset", null);
                if (offset != null && offset != 0) {
                    isContinueDownload = true;
                }
            }
        }

        if (callMap.containsKey(requestId)) {
            HttpResponseCallback callback = callMap.get(requestId);
            callback.setPluginCall(call);
            callback.setProgressListener(progressListener);
            return;
        }

        Headers.Builder headerBuilder = new Headers.Builder();
        // Caller headers replace the default entirely, so headers without Content-Type send data
        // through the JSON default branch below.
        if (headers != null) {
            Iterator<String> it = headers.keys();
            while (it.hasNext()) {
                String key = it.next();
                headerBuilder.add(key, headers.getString(key));
            }
        } else {
            headerBuilder.add("Content-Type", "application/json");
        }
        Headers headersObj = headerBuilder.build();

        // Other methods keep requestData null, which OkHttp requires for GET and HEAD.
        boolean hasData = Arrays.asList("DELETE", "PATCH", "POST", "PUT").contains(method);
        if (hasData) {
            if (call.hasOption("data")) {
                JSObject jsDataWrapper = call.getObject("data", null);
                if (jsDataWrapper == null) {
                    data = call.getArray("data", null);
                } else {
                    data = jsDataWrapper;
                }
            }

            if (data != null) {
                String contentType = headersObj.get("Content-Type");
                // matched on the media type alone, without parameters such as a charset
                switch (contentType == null ? "" : contentType.split(";")[0].trim()) { // ignore Okhttp builtIn logic
                    case "application/x-www-form-urlencoded":
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        JSObject jsObj = (JSObject) data;
                        Iterator<String> iterator = jsObj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                // Values go as their string form, e.g. 5 becomes "5".
                                formBuilder.add(key, jsObj.get(key) + "");
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        requestData = formBuilder.build();
                        data = requestData;
                        break;
                    case "multipart/form-data":
                        // handle file upload
                        MultipartProgressBody.Builder multipartBuilder = new MultipartProgressBody.Builder()
                                .setType(MultipartProgressBody.FORM);
                        jsObj = (JSObject) data;
                        iterator = jsObj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Log.d(TAG, key);
                            try {
                                Object object = jsObj.get(key);
                                // Each element becomes its own part under the same key, e.g.
                                // files: [a, b] adds two parts named files; elements must be
                                // strings.
                                if (object instanceof JSONArray) {
                                    // array without keys
                                    JSONArray objects = (JSONArray) object;
                                    for (int i = 0; i < objects.length(); i++) {
                                        String string = (String) objects.get(i);
                                        Log.d(TAG, string);
                                        addFormDataPart(context, multipartBuilder, key, string);
                                    }
                                } else {
                                    String value = jsObj.get(key) + "";
                                    Log.d(TAG, value);
                                    addFormDataPart(context, multipartBuilder, key, value);
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        requestData = multipartBuilder.build();
                        data = requestData;
                        ((MultipartProgressBody) requestData).setRequestId(requestId);
                        ((MultipartProgressBody) requestData).setListener(progressListener);
                        break;
                    default:
                        requestData = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), data.toString());
                        data = requestData;
                }
            } else {
                // An empty JSON body is still needed because OkHttp rejects a null body for POST,
                // PUT and PATCH.
                requestData = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), "");
                data = requestData;
            }
        }

        if (params != null) {
            StringBuilder urlParams = new StringBuilder();
            Iterator<String> it = params.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value;
                try {
                    value = params.get(key) + "";
                    if (urlParams.length() > 0) {
                        urlParams.append("&");
                    }
                    urlParams.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            url += (url.contains("?") ? "&" : "?") + urlParams.toString();
        }

        Request request = new Request.Builder()
                .url(url)
                .method(method, requestData)
                .headers(headersObj)
                .tag(requestId)
                .build();
        Call reqCall = HTTP_CLIENT.newCall(request);

        HttpResponseCallback callback = new HttpResponseCallback(requestId, reqCall, call, progressListener);
        callback.setDownloadPath(downloadPath, isContinueDownload);
        // Put before enqueue, so cancel finds the call at once and the callback's removal on
        // completion cannot run before this put.
        callMap.put(requestId, callback);
        reqCall.enqueue(callback);
    }
}
