/*
 * Sends authenticated call-control requests (one-to-one and group calls, member changes, avatar
 * download) to a server whose base URL and token pair are read from preferences when the client is
 * built. Each public method builds a URL from serverUrl, passes the request builder through
 * addAuthHeaders and hands the request to enqueueRequest; downloadAvatar is the exception and has
 * its own OkHttp callback. Responses go through processResponse, which saves any rotated tokens
 * and unwraps the server's code/msg/data envelope. Results reach the ResponseCallback through
 * handler.post. The three token fields are written by processResponse on OkHttp's callback threads
 * and read by addAuthHeaders whenever a request is built.
 */
package app.call;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.sydezo.uya.capacitor.common.utils.PreferencesUtils;
import com.getcapacitor.JSObject;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CallClient {
    private static final String LOG_TAG = CallClient.class.toString();
    /**
     * Content type of every request body here, including the empty bodies sent to the action
     * endpoints.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json;charset=utf-8");
    private Context context;
    /**
     * Every callback and toast is posted here, so results arrive on the thread that owns this
     * handler's looper, not on OkHttp's threads.
     */
    private Handler handler;
    private OkHttpClient httpClient;
    /**
     * Prefix for every endpoint; the paths appended to it begin with '/', e.g. serverUrl +
     * "/call/42/answer".
     */
    private String serverUrl = null;
    private String accessToken = null;
    private String refreshToken = null;
    /**
     * Absolute expiry of the access token in epoch milliseconds; the initial 0 is overwritten by
     * loadToken in the constructor.
     */
    private Long expireTime = 0L;

    /**
     * The token is read at once, so construction fails with loadToken's RuntimeException unless
     * the stored token string parses as JSON.
     */
    public CallClient(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        PreferencesUtils pu = PreferencesUtils.create(context);
        this.serverUrl = pu.getString("serverUrl");
        loadToken(pu);
        // The socket factory and trust manager come from the platform's default trust store via
        // SslUtils; only a connect timeout is set, so read and write timeouts keep OkHttp's
        // defaults.
        this.httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(SslUtils.createSslSocketFactory(), (X509TrustManager) SslUtils.createTrustManagers()[0])
                .hostnameVerifier(SslUtils.createHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Rereads the token when it is within 60 s of expiry, because preferences may hold a newer
     * pair than this instance's fields. Example: expireTime 1,000,000 ms and now 940,001 ms gives
     * 940,001 > 940,000, so preferences are reread. If the stored expiry is no later, the
     * refresh-token header is added so the server can issue a new pair, which processResponse then
     * saves. The access-token header is sent in every case.
     */
    private Request.Builder addAuthHeaders(Request.Builder builder) {
        //试着重新更新JWT
        if (System.currentTimeMillis() > this.expireTime - 60 * 1000) {
            loadToken(PreferencesUtils.create(context));
            if (System.currentTimeMillis() > this.expireTime - 60 * 1000) {
                builder.header("refresh-token", this.refreshToken);
            }
        }
        return builder.header("access-token", this.accessToken);
    }

    /**
     * Parses the stored JSON with the keys accessToken, refreshToken and expire into the three
     * fields; expire is the absolute epoch-millisecond time in the format processResponse writes,
     * not a duration.
     */
    private void loadToken(PreferencesUtils pu) {
        String tokenJson = pu.getString("token");
        try {
            JSObject token = JSObject.fromJSONObject(new JSONObject(tokenJson));
            this.accessToken = token.getString("accessToken");
            this.refreshToken = token.getString("refreshToken");
            this.expireTime = token.getLong("expire");
            Log.d(LOG_TAG, this.serverUrl + " " + this.expireTime);
        } catch (JSONException e) {
            // A JSON error becomes unchecked, so it surfaces in the constructor or in whichever
            // request-building call triggered the reload.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for every failure, each already shown as a toast: a non-zero envelope code, a
     * parse or read error, or a non-2xx status. On success it returns the envelope's data for a
     * JSON body with code 0, or an empty object for any other 2xx content type, whose body stays
     * unread.
     */
    private JSObject processResponse(Response response) {
        // Token rotation is read before the status check, so new tokens sent with an error
        // response are still saved.
        String refreshToken = response.header("refresh-token", null);
        if (refreshToken != null) {
            this.refreshToken = refreshToken;
            this.accessToken = response.header("access-token", null);
            // The expire header is a lifetime in seconds, turned into an absolute time: expire
            // 3600 at time T gives T + 3,600,000 ms. A missing header yields the current time
            // itself, so the next request rereads preferences and sends the refresh token.
            this.expireTime = System.currentTimeMillis() + Long.parseLong(response.header("expire", "0")) * 1000;
            JSObject token = new JSObject();
            token.put("accessToken", this.accessToken);
            token.put("refreshToken", this.refreshToken);
            token.put("expire", this.expireTime);
            // Persisting the pair lets a later loadToken, whether from addAuthHeaders or from a
            // new CallClient, pick up the rotated tokens.
            PreferencesUtils.create(context).addString("token", token.toString()).commit();
        }
        if (response.isSuccessful()) {
            try {
                String contentType = response.header("Content-Type");
                // Only JSON bodies are unwrapped; contains is used so that a type with parameters,
                // such as a charset suffix, still matches.
                if (contentType != null && contentType.contains("application/json")) {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    JSObject jsObject = JSObject.fromJSONObject(json);
                    // A missing or non-integer code throws here and ends in the catch below, which
                    // toasts and returns null.
                    int code = jsObject.getInt("code");
                    if (code == 0) {
                        Log.i(LOG_TAG, jsObject.toString());
                        return jsObject.getJSObject("data");
                    } else {
                        String errMsg = jsObject.getString("msg");
                        Log.e(LOG_TAG, errMsg);
                        postToast(errMsg, Toast.LENGTH_LONG);
                        return null;
                    }
                } else {
                    // This branch also serves binary bodies such as the avatar image, leaving the
                    // stream for the caller to read.
                    return new JSObject();
                }
            } catch (Exception e) {
                e.printStackTrace();
                postToast(e.toString(), Toast.LENGTH_LONG);
            }
        } else {
            // A non-2xx status, e.g. 404, is shown with its number and the method returns null.
            postToast("请求错误(" + response.code() + ")", Toast.LENGTH_LONG);
        }
        return null;
    }

    /**
     * Only called through postToast, so it always runs on the handler's thread.
     */
    private void showToast(String msg, int duration) {
        Toast.makeText(this.context, msg, duration).show();
    }

    /**
     * Runs the request on OkHttp's dispatcher and posts the outcome to the handler. The status
     * flag reports only whether a response arrived: a network failure gives (null, false), while
     * any response gives (ret, true), with ret null when processResponse rejected it. A null
     * callback is allowed, and the result is then dropped.
     */
    private void enqueueRequest(Request request, ResponseCallback callback) {
        this.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if (callback != null) {
                    handler.post(() -> {
                        callback.onResult(null, false);
                    });
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                JSObject ret = processResponse(response);
                // Closed before posting, because the callback runs later on the handler and only
                // needs the already extracted ret.
                response.close();
                if (callback != null) {
                    handler.post(() -> {
                        try {
                            callback.onResult(ret, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the callback itself throws, it is called a second time with
                            // (null, false), so callbacks must tolerate a second call.
                            callback.onResult(null, false);
                        }
                    });
                }
            }
        });
    }


    private void postToast(String msg, int duration) {
        //使用handler确保Toast执行在UI线程
        this.handler.post(() -> showToast(msg, duration));
    }

    /**
     * Like hangupCall, answerCall, startCall and the group refuse and hangup variants, this POSTs
     * an empty JSON body and names the call only by its path segment, e.g. /call/42/refuse.
     */
    public void refuseCall(String callId, ResponseCallback callback) {
        String ws = this.serverUrl + "/call/" + callId + "/refuse";
        Request request = addAuthHeaders(new Request.Builder().url(ws))
                .post(RequestBody.create(JSON_MEDIA_TYPE, ""))
                .build();
        enqueueRequest(request, callback);
    }

    public void hangupCall(String callId, ResponseCallback callback) {
        String ws = this.serverUrl + "/call/" + callId + "/hangup";
        Request request = addAuthHeaders(new Request.Builder().url(ws))
                .post(RequestBody.create(JSON_MEDIA_TYPE, ""))
                .build();
        enqueueRequest(request, callback);
    }

    /**
     * The body is {"userId":…, "callKind":…}, and callKind is passed through unchecked; the
     * server's data for the new call arrives as ret.
     */
    public void callContact(String userId, Integer callKind, ResponseCallback callback) {
        String ws = this.serverUrl + "/call/contact";
        JSObject data = new JSObject();
        data.put("userId", userId);
        data.put("callKind", callKind);
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, data.toString());
        Request request = addAuthHeaders(new Request.Builder().url(ws))
                .post(requestBody)
                .build();
        enqueueRequest(request, callback);
    }

    public void answerCall(String callId, ResponseCallback callback) {
        String ws = this.serverUrl + "/call/" + callId + "/answer";
        Request request = addAuthHeaders(new Request.Builder().url(ws))
                .post(RequestBody.create(JSON_MEDIA_TYPE, ""))
                .build();
        enqueueRequest(request, callback);
    }

    public void startCall(String callId, ResponseCallback callback) {
        String ws = this.serverUrl + "/call/" + callId + "/start";
        Request request = addAuthHeaders(new Request.Builder().url(ws))
                .post(RequestBody.create(JSON_MEDIA_TYPE, ""))
                .build();
        enqueueRequest(request, callback);
    }

    public void refuseGroupCall(String callId, ResponseCallback callback) {
        // Group variants insert "/group" after the callId, e.g. /call/42/group/refuse.
        String ws = this.serverUrl + "/call/" + callId + "/group/refuse";
        Request request = addAuthHeaders(new Request.Builder().url(ws))
                .post(RequestBody.create(JSON_MEDIA_TYPE, ""))
                .build();
        enqueueRequest(request, callback);
    }

    public void hangupGroupCall(String callId, ResponseCallback callback) {
        String ws = this.serverUrl + "/call/" + callId + "/group/hangup";
        Request request = addAuthHeaders(new Request.Builder().url(ws))
                .post(RequestBody.create(JSON_MEDIA_TYPE, ""))
                .build();
        enqueueRequest(request, callback);
    }

    /**
     * Gson serialises the raw map, so the userIds list becomes a JSON array alongside groupId,
     * callKind and roomName.
     */
    public void createGroupCall(String groupId, Integer callKind, List userIds, String roomName, ResponseCallback callback) {
        String ws = this.serverUrl + "/call/group";
        Gson gson = new Gson();
        Map map = new HashMap<>();
        map.put("groupId", groupId);
        map.put("callKind", callKind);
        map.put("userIds", userIds);
        map.put("roomName", roomName);
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, gson.toJson(map));
        Request request = addAuthHeaders(new Request.Builder().url(ws))
                .post(requestBody)
                .build();
        enqueueRequest(request, callback);
    }

    /**
     * Appends the bytes to fileName, so an existing file grows instead of being replaced. The copy
     * relies on a non-JSON response, because processResponse then leaves the body unread and
     * returns an empty object. The callback gets (null, true) after a full copy, and (null, false)
     * on a network failure or a failed copy, whose partial file is deleted; error statuses and
     * envelope errors never reach it.
     */
    public void downloadAvatar(String avatarId, String fileName, ResponseCallback callback) {
        String ws = this.serverUrl + "/common/avatar/" + avatarId;
        Request request = addAuthHeaders(new Request.Builder().url(ws))
                .get()
                .build();
        this.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    handler.post(() -> {
                        callback.onResult(null, false);
                    });
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                // Run through processResponse, so token rotation and error toasts apply to this
                // GET as well.
                JSObject ret = processResponse(response);
                if (ret != null) {
                    if (response.isSuccessful()) {
                        InputStream is = response.body().byteStream();
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(fileName, true);
                            // Copies in 1 KiB chunks straight to disk, so the whole image is never
                            // held in memory.
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                            if (callback != null) {
                                handler.post(() -> {
                                    callback.onResult(null, true);
                                });
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            new File(fileName).delete();
                            if (callback != null) {
                                handler.post(() -> callback.onResult(null, false));
                            }
                        } finally {
                            // Both streams are closed whatever the copy's outcome; the response
                            // itself is closed afterwards, below.
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached on every path, including those where ret is null and nothing was copied.
                response.close();
            }
        });
    }

    /**
     * Shares its path with removeGroupMembers; the two are told apart only by the HTTP method,
     * POST here and DELETE there, and only this one sends roomName.
     */
    public void inviteGroupMembers(String callId,List memberIds,String roomName,ResponseCallback callback){
        String ws = this.serverUrl + "/call/group/members";
        Gson gson = new Gson();
        Map data=new HashMap<>();
        data.put("callId",callId);
        data.put("memberIds",memberIds);
        data.put("roomName",roomName);
        RequestBody requestBody=RequestBody.create(JSON_MEDIA_TYPE,gson.toJson(data));
        Request request=addAuthHeaders(new Request.Builder().url(ws))
                .post(requestBody)
                .build();
        enqueueRequest(request,callback);
    }

    /**
     * DELETE carrying a JSON body of callId and memberIds.
     */
    public void removeGroupMembers(String callId,List memberIds,ResponseCallback callback){
        String ws=this.serverUrl+"/call/group/members";
        Gson gson=new Gson();
        Map data=new HashMap();
        data.put("callId",callId);
        data.put("memberIds",memberIds);
        RequestBody requestBody=RequestBody.create(JSON_MEDIA_TYPE,gson.toJson(data));
        Request request=addAuthHeaders(new Request.Builder().url(ws))
                .delete(requestBody)
                .build();
        enqueueRequest(request,callback);
    }
}
