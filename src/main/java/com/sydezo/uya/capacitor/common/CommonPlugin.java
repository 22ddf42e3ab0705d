/*
 * Bridges a Capacitor web layer, under the plugin name "UyaCommon", to native Android features:
 * runtime permissions, contact and file pickers, saving and opening files, QR code scanning and
 * creation, location, DNS lookups, MD5 hashing, system settings screens and navigation bar
 * styling. Most @PluginMethod entry points either resolve at once or start a permission request or
 * activity, naming a callback that later settles the same PluginCall. setBarHide and
 * setBottomBarColor share the remembered bar color and hidden flag. The proximity sensor is
 * created by startAudioPlayProximitySensor and released by stopAudioPlayProximitySensor or
 * handleOnDestroy.
 */
package com.sydezo.uya.capacitor.common;

import static com.getcapacitor.PermissionState.GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.WindowCompat;

import com.alibaba.pdns.DNSResolver;
import com.sydezo.uya.capacitor.common.model.PhoneNumberModel;
import com.sydezo.uya.capacitor.common.model.PickFileInfoModel;
import com.sydezo.uya.capacitor.common.model.VideoRecordConfig;
import com.sydezo.uya.capacitor.common.utils.DeviceUtils;
import com.sydezo.uya.capacitor.common.utils.FileUtils;
import com.sydezo.uya.capacitor.common.utils.ImageUtils;
import com.sydezo.uya.capacitor.common.utils.LocationUtils;
import com.sydezo.uya.capacitor.common.utils.StringUtils;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.king.camera.scan.CameraScan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qrcode.QrCodeGenerator;

/**
 * The aliases declared here are the keys that getPermissionState and requestPermissionForAlias
 * take below, so each alias passed to those calls has to appear in this list.
 */
@CapacitorPlugin(name = "UyaCommon", permissions = {
        @Permission(alias = "ACCESS_FINE_LOCATION", strings = {Manifest.permission.ACCESS_FINE_LOCATION}),
        @Permission(alias = "READ_CONTACTS", strings = {Manifest.permission.READ_CONTACTS}),
        @Permission(alias = "RECORD_AUDIO", strings = {Manifest.permission.RECORD_AUDIO}),
        @Permission(alias = "SYSTEM_ALERT_WINDOW", strings = {Manifest.permission.SYSTEM_ALERT_WINDOW}),
        @Permission(alias = "READ_PHONE_NUMBERS", strings = {Manifest.permission.READ_PHONE_NUMBERS}),
})
public class CommonPlugin extends Plugin {
    // Class.toString() puts "class " before the fully qualified name, so log lines carry that
    // prefix.
    private static final String TAG = CommonPlugin.class.toString();

    // Kept even while the bar is hidden, so setBarHide can restore the last color the page asked
    // for when the bar is shown again.
    private int currentBottomBarColor = Color.WHITE; // default 是白色的
    // Set by setBarHide; while true, setBottomBarColor only stores the new color and leaves the
    // transparent bar in place.
    private boolean isBarHide = false;

    private MediaRecorder mMediaRecorder = null;
    private String mMediaRecorderPath = null;

    // One shared instance: created lazily by the first startAudioPlayProximitySensor call and set
    // back to null when stopped or when the plugin is destroyed.
    private AudioPlayProximitySensor mProximitySensor = null;

    // Continues requestAudioRecordPermission after the system dialog. A denial still resolves
    // rather than rejects, so the page gets {state: "denied"}. "request": true tells the page a
    // prompt was actually shown.
    @PermissionCallback
    private void completeAudioRecord(PluginCall call) {
        // The state is read again here, not taken from the dialog, so a grant given in any way
        // counts.
        if (getPermissionState("RECORD_AUDIO") == GRANTED) {
            JSObject retObj = new JSObject();
            retObj.put("state", "granted");
            retObj.put("request", true);
            call.resolve(retObj);
        } else {
            // A long toast tells the user the recording permission was refused before the page
            // learns the result.
            Toast.makeText(getContext(), "录音权限被拒绝", Toast.LENGTH_LONG).show();
            JSObject retObj = new JSObject();
            retObj.put("state", "denied");
            call.resolve(retObj);
        }
    }

    // Continues getCurrentPosition. Unlike the audio and phone-number callbacks, a denial rejects
    // the call, because no position can be produced.
    @PermissionCallback
    private void completeCurrentPosition(PluginCall call) {
        if (getPermissionState("ACCESS_FINE_LOCATION") == GRANTED) {
            getPosition(call);
        } else {
            Toast.makeText(getContext(), "定位权限被拒绝，无法发送位置信息", Toast.LENGTH_LONG).show();
            call.reject("Location permission was denied");
        }
    }

    // Continues requestReadPhoneNumbersPermission, with the same result shape as
    // completeAudioRecord: granted carries request: true, denied resolves with state "denied".
    @PermissionCallback
    private void completeReadPhoneNum(PluginCall call) {
        if (getPermissionState("READ_PHONE_NUMBERS") == GRANTED) {
            JSObject retObj = new JSObject();
            retObj.put("state", "granted");
            retObj.put("request", true);
            call.resolve(retObj);
        } else {
            Toast.makeText(getContext(), "读取手机号权限申请被拒绝", Toast.LENGTH_LONG).show();
            JSObject retObj = new JSObject();
            retObj.put("state", "denied");
            call.resolve(retObj);
        }
    }

    // Settles pickPhoneContact. The picked URI points at a phone data row, so the number is read
    // straight from its NUMBER column. On cancel, or when no row comes back, the page still gets
    // an empty object.
    @ActivityCallback
    private void pickContactResult(PluginCall call, ActivityResult result) {
        // Handle user returning from pop-up to select contact

        JSObject ret = new JSObject();

        Intent data = result.getData();
        Uri contactUri = data != null ? data.getData() : null;
        if (contactUri != null) {
            Log.d(TAG, "contactUri != null");

            // Only the number column is requested, so the cursor holds just the field this
            // callback returns.
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };

            Cursor cursor = getContext().getContentResolver()
                    .query(contactUri, projection, null, null, null);

            Log.d(TAG, "cursor is null " + (cursor == null));

            // moveToFirst returns false for an empty cursor, leaving "phone" out of the result
            // instead of reading from an invalid row.
            if (cursor != null && cursor.moveToFirst()) {
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(numberIndex);

                Log.d(TAG, "number " + number + " numberIndex " + numberIndex);

                ret.put("phone", number);
            }

            // Closed whether or not a row was found; a null cursor has nothing to close.
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "pickContactResult:" + ret);

        // 延迟resolve，等页面返回后再回调
        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        call.resolve(ret);
                    }
                }, 500);
    }

    // Settles the non-media branch of saveToMediaStore. The source is the "filePath" the page sent
    // with that call; it is copied from offset 0 into the document the user created. A missing
    // intent or URI means the picker was dismissed, so the call is rejected with "user cancel".
    @ActivityCallback
    private void pickDirResult(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        if (data == null) {
            call.reject("user cancel");
            return;
        }

        Uri destUri = data.getData();
        if (destUri != null) {
            try {
                String srcFile = call.getString("filePath", "");

                // openOutputStream can throw FileNotFoundException when the chosen document can't
                // be opened; the catch below turns that into a rejection.
                FileUtils.write(new File(srcFile), 0, getContext().getContentResolver().openOutputStream(destUri));
                JSObject ret = new JSObject();
                // The MIME type comes from the file-name extension, matching the type
                // saveToMediaStore gave the create-document picker.
                ret.put("mimeType", FileUtils.getMimeType(call.getString("fileName", "")));
                ret.put("location", "file");
                call.resolve(ret);

            } catch (FileNotFoundException e) {
                call.reject(e.getMessage());
            }
        } else {
            call.reject("user cancel");
        }
    }

    // Settles startFilePicker. With multiple selection the chosen URIs arrive in ClipData; a
    // single choice may arrive only as getData(). Entries for which FileUtils.getFileInfo returns
    // null are skipped. A cancel yields an empty "results" list rather than a rejection.
    @ActivityCallback
    private void pickFileResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }

        List<JSObject> ret = new ArrayList<>();

        Intent data = result.getData();
        if (data != null) {
            if (data.getClipData() != null) {
                // Multiple files
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri fileUri = data.getClipData().getItemAt(i).getUri();
                    PickFileInfoModel info = FileUtils.getFileInfo(getContext(), fileUri);
                    if (info != null) {
                        ret.add(info.toJSObject());
                    }
                }
            } else {
                // Single file
                Uri fileUri = data.getData();
                if (fileUri != null) {
                    PickFileInfoModel info = FileUtils.getFileInfo(getContext(), fileUri);
                    if (info != null) {
                        ret.add(info.toJSObject());
                    }
                }
            }
        }

        Log.d(TAG, ret.toString());

        // 延迟1s再resolve，等页面返回后再回调
        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Wrapped as {results: [...]} so the page always receives an object, even
                        // when the list is empty.
                        JSObject fileInfo = new JSObject();
                        fileInfo.put("results", ret);
                        call.resolve(fileInfo);
                    }
                }, 1000
        );
    }

    // Settles recordVideo. filePath is read from the original call data, the same data
    // VideoRecordConfig was built from, so the recorded file is looked up where the page asked it
    // to be written.
    @ActivityCallback
    private void recordVideoResult(PluginCall call, ActivityResult result) {
        String filePath = call.getString("filePath", "");

        Log.d(TAG, "recordVideoResult " + result.getResultCode() + " " + result.toString() + " " + filePath);

        JSObject resultObj = new JSObject();
        // Any result other than RESULT_OK resolves an empty object after the delay, which the page
        // can treat as a cancelled recording.
        if (result.getResultCode() == Activity.RESULT_OK) {
            // File.length() returns 0 for a missing file, so a size of 0 can mean nothing was
            // written there.
            long fileSize = new File(filePath).length();
            resultObj.put("fileSize", fileSize);
            resultObj.put("filePath", filePath);

        }

        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        call.resolve(resultObj);
                    }
                }, 500);
    }

    // The overlay permission is checked directly rather than by the result code, so the answer
    // reflects what the user finally left set on the settings screen.
    @ActivityCallback
    private void requestFloatWinPermissionResult(PluginCall call, ActivityResult result) {
        if (Settings.canDrawOverlays(getContext())) {
            JSObject retObj = new JSObject();
            retObj.put("state", "granted");
            retObj.put("request", true);
            call.resolve(retObj);
        } else {
            JSObject retObj = new JSObject();
            retObj.put("state", "denied");
            call.resolve(retObj);
        }
    }

    // Continues openFile for APKs after the unknown-sources settings screen. On RESULT_OK the same
    // file is opened with the filePath and mimeType from the original call.
    @ActivityCallback
    private void requestInstallPackagesResult(PluginCall call, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            String filePath = call.getString("filePath", "");
            String mimeType = call.getString("mimeType", "");
            FileUtils.openFile(getContext(), filePath, mimeType);
            call.resolve();
        } else {
            Toast.makeText(getContext(), "安装权限被拒绝，无法安装", Toast.LENGTH_LONG).show();
            call.reject("install package permission was denied");
        }
    }

    // Settles startScanQRCode. A non-empty scan result resolves {result: text} after 500 ms; an
    // empty or missing result resolves {} right away.
    @ActivityCallback
    private void scanQRCodeResult(PluginCall call, ActivityResult result) {
        String aScanResult = CameraScan.parseScanResult(result.getData());

        JSObject retObj = new JSObject();

        if (aScanResult != null && !aScanResult.isEmpty()) {
            Log.d(TAG, aScanResult);
            retObj.put("result", aScanResult);

            new java.util.Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            call.resolve(retObj);
                        }
                    }, 500);
        } else {
            call.resolve(retObj);
        }
    }


    //Method to validate hexadecimal color. validate #RRGGBBAA or #RRGGBB
    private boolean validateHexColor(String hexColor) {
        // Null and empty are refused before regex matching; setBottomBarColor replaces those with
        // "#FFFFFF" before calling here.
        if (hexColor == null || hexColor.isEmpty()) {
            return false;
        }

        // Exactly six or eight hex digits after "#": "#1A2B3C" and "#1A2B3CFF" pass, "#FFF" and
        // "1A2B3C" fail.
        String regex = "^#([A-Fa-f0-9]{6})$|^#([A-Fa-f0-9]{8})$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(hexColor);

        return matcher.matches();
    }

    // Reports the location permission without prompting: the PermissionState enum name is
    // lowercased, so GRANTED becomes "granted".
    @PluginMethod
    public void checkLocationPermissions(PluginCall call) {
        String permission = getPermissionState("ACCESS_FINE_LOCATION").name();

        JSObject result = new JSObject();
        result.put("state", permission.toLowerCase());
        call.resolve(result);
    }

    // Same shape as checkLocationPermissions, for the RECORD_AUDIO alias.
    @PluginMethod
    public void checkMicPermissions(PluginCall call) {
        String audioPermission = getPermissionState("RECORD_AUDIO").name();

        JSObject result = new JSObject();
        result.put("state", audioPermission.toLowerCase());
        call.resolve(result);
    }

    // Builds a QR code bitmap of "data" with the given height (400 by default) and "radio" factor
    // (0.2 by default), optionally with a logo loaded from imagePath, then writes it to destPath
    // at quality 96.
    @PluginMethod
    public void createQrCode(PluginCall call) {
        String data = call.getString("data", "");
        String imagePath = call.getString("imagePath", "");
        String destPath = call.getString("destPath", "");
        Integer height = call.getInt("height", 400);
        Float radio = call.getFloat("radio", 0.2f);

        Bitmap logo = null;
        // An empty imagePath leaves the logo null, so no image file is read.
        if (!imagePath.isEmpty()) {
            logo = ImageUtils.getLocalBitmap(imagePath);
        }
        try {
            Bitmap bitmap = QrCodeGenerator.createQrCode(data, height, logo, radio);
            ImageUtils.compressBitmap(bitmap, destPath, 96);
            call.resolve();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // Resolves the domain through the DNSResolver configured in load, returning the IPv4 text as
    // "ip"; any exception rejects the call with its message.
    @PluginMethod
    public void dnsResolve(PluginCall call) {
        try {
            String domain = call.getString("domain");
            String ip = DNSResolver.getInstance().getIPV4ByHost(domain);
            JSObject ret = new JSObject();
            ret.put("ip", ip);
            call.resolve(ret);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // Without the fine-location grant the call is parked until the dialog closes and then
    // continues in completeCurrentPosition; with it, the lookup starts at once.
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (getPermissionState("ACCESS_FINE_LOCATION") != GRANTED) {
            requestPermissionForAlias("ACCESS_FINE_LOCATION", call, "completeCurrentPosition");
        } else {
            getPosition(call);
        }
    }

    // Returns width, height, orientation in degrees and byte size for a local image path.
    @PluginMethod
    public void getImageInfo(PluginCall call) {
        try {
            String imagePath = call.getString("path", "");

            if (imagePath.startsWith("file://")) {
                imagePath = imagePath.substring(7);
            }

            Size size = ImageUtils.getImageSize(imagePath);
            int degree = ImageUtils.readImageDegree(imagePath);

            JSObject ret = new JSObject();
            ret.put("width", size.getWidth());
            ret.put("height", size.getHeight());
            ret.put("orientation", degree);
            ret.put("fileSize", new File(imagePath).length());

            call.resolve(ret);

        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    // Returns the newest photo only if it was taken within "interval" milliseconds of now.
    @PluginMethod
    public void getLatestPhoto(PluginCall call) {
        // 默认的间隔在15秒内
        int interval = call.getInt("interval", 15 * 1000);

        // Read through ImageUtils.getLatestPhoto; a null result resolves the call with no data.
        Pair<Long, String> lastImageInfo = ImageUtils.getLatestPhoto(getActivity());
        if (lastImageInfo != null) {
            Log.d(TAG, lastImageInfo.first + " " + lastImageInfo.second);

            JSObject retObj = new JSObject();
            // lastImageInfo.first is multiplied by 1000, so it is compared as seconds. With first
            // = 1000 and now = 1,010,000 ms the gap is 10,000 ms, under the default 15,000, so
            // time and filePath are returned; an older photo gives an empty object.
            if (System.currentTimeMillis() - lastImageInfo.first * 1000 < interval) {
                retObj.put("time", lastImageInfo.first);
                retObj.put("filePath", lastImageInfo.second);
            }
            call.resolve(retObj);
        } else {
            call.resolve();
        }

    }

    // Shared by getCurrentPosition and completeCurrentPosition once the permission is known to be
    // granted. The call is settled later from the LocationUtils callback, not when this method
    // returns.
    public void getPosition(final PluginCall call) {
        try {
            LocationUtils.getCurrentLocation(getContext(), new LocationUtils.LocationCallBack() {
                @Override
                public void onSuccess(Location location) {
                    JSObject ret = new JSObject();
                    // Longitude comes first: a fix at latitude 39.9 and longitude 116.4 is sent as
                    // "116.4,39.9".
                    ret.put("lngLatComma", location.getLongitude() + "," + location.getLatitude());
                    call.resolve(ret);
                }

                @Override
                public void onFail(String message) {
                    call.reject(message);
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while starting the lookup; failures reported later arrive
            // through onFail.
            call.reject(e.getMessage(), e);
        }
    }

    // Releases the proximity sensor when the plugin is torn down.
    @Override
    protected void handleOnDestroy() {
        Log.d(TAG, "handleOnDestroy");

        // 所有的都销毁掉！
        if (mProximitySensor != null) {
            // Called with a null call, which stopAudioPlayProximitySensor allows, since there is
            // no page request to resolve here.
            this.stopAudioPlayProximitySensor(null);
            mProximitySensor = null;
        }
    }

    @PluginMethod
    public void hasSysNotificationPermission(PluginCall call) {
        // Reflects the app-wide notification switch, not the state of any single channel.
        boolean isOpened = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

        JSObject retObj = new JSObject();
        retObj.put("enable", isOpened);
        call.resolve(retObj);
    }

    // Reports whether the app is on the system's battery-optimization exemption list;
    // openBatteryManager is how the page asks the user to add it.
    @PluginMethod
    public void isIgnoringBatteryOptimizations(PluginCall call) {
        JSObject retObj = new JSObject();
        String packageName = getContext().getPackageName();
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        boolean ignore = pm.isIgnoringBatteryOptimizations(packageName);
        Log.d(TAG, "isIgnoringBatteryOptimizations " + ignore);
        retObj.put("ignore", ignore);
        call.resolve(retObj);
    }

    @PluginMethod
    public void isTablet(PluginCall call) {
        JSObject retObj = new JSObject();
        retObj.put("tablet", DeviceUtils.isTablet(getContext()));
        call.resolve(retObj);
    }

    // Runs once when the plugin is registered, before any plugin method, so dnsResolve depends on
    // the resolver being set up here.
    @Override
    public void load() {
        super.load();

        // 设置空的VmPolicy，放开 file:// URI 的暴露检测
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // dns 初始化
        DNSResolver.Init(getContext(), "YOUR_ACCOUNT_ID", "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

        // These resolver settings apply to every later dnsResolve call.
        DNSResolver.setSchemaType("http");

        DNSResolver.setEnableLocalDns(false);
    }

    // Uses the platform resolver through InetAddress instead of DNSResolver; getHostAddress may
    // give an IPv4 or IPv6 literal, depending on which address comes back first.
    @PluginMethod
    public void localDnsResolve(PluginCall call) {
        try {
            String domain = call.getString("domain");
            InetAddress address = InetAddress.getByName(domain);
            String ip = address.getHostAddress();

            JSObject ret = new JSObject();
            ret.put("ip", ip);
            call.resolve(ret);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // Hashes either the UTF text in "value" (type "text", the default) or the file whose path is
    // "value" (type "file"), resolving the hex digest as "value".
    @PluginMethod
    public void md5sum(PluginCall call) {
        String value = call.getString("value", "");

        String md5 = "";

        String inputType = call.getString("type", "text");
        if ("file".equals(inputType)) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(value);
                // The file is streamed in 8 KiB chunks, so large files are never held in memory
                // whole.
                byte[] bytes = new byte[8 * 1024];
                int numBytes;
                MessageDigest digest = MessageDigest.getInstance("MD5");
                while ((numBytes = inputStream.read(bytes)) != -1) {
                    digest.update(bytes, 0, numBytes);
                }
                inputStream.close();

                md5 = StringUtils.toHexString(digest.digest());
            } catch (Exception e) {
                e.printStackTrace();
                // The stream is closed on the error path as well, since the close in the try block
                // is skipped when reading throws.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                call.reject(e.getMessage());
                return;
            }
        } else {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                byte[] bytes = messageDigest.digest(value.getBytes());
                md5 = StringUtils.toHexString(bytes);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        JSObject ret = new JSObject();
        ret.put("value", md5);
        call.resolve(ret);
    }

    @PluginMethod
    public void nativeCopyFile(PluginCall call) {
        try {
            String srcPath = call.getString("srcPath", "");
            String destPath = call.getString("destPath", "");

            FileUtils.copyFile(getContext(), srcPath, destPath);
            call.resolve();

        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    // Opens this app's details page in system settings and resolves without waiting for the user
    // to return.
    @PluginMethod
    public void openAppSetting(PluginCall call) {
        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", this.getContext().getPackageName(), null);
        localIntent.setData(uri);
        getContext().startActivity(localIntent);

        call.resolve();
    }

    // Shows the system prompt asking to exempt this app from battery optimizations; the call
    // resolves at once, so the page should recheck with isIgnoringBatteryOptimizations afterwards.
    @PluginMethod
    public void openBatteryManager(PluginCall call) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);

        call.resolve();
    }

    // Chooses one of three paths: APKs that need the install permission first, folders shown in
    // the system picker, and everything else handed to FileUtils.openFile.
    @PluginMethod
    public void openFile(PluginCall call) {
        try {
            String filePath = call.getString("filePath", "");
            String mimeType = call.getString("mimeType", "");

            // Only Android 11 (R) and above take the permission detour here; on older versions, or
            // when installs are already allowed, the APK goes straight to FileUtils.openFile.
            if (filePath.endsWith(".apk") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && !getContext().getPackageManager().canRequestPackageInstalls()) {
                Intent permissIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                permissIntent.setData(Uri.parse("package:" + getContext().getPackageName()));
                // The call stays pending until requestInstallPackagesResult opens the file or
                // rejects.
                startActivityForResult(call, permissIntent, "requestInstallPackagesResult");
            } else if (mimeType.endsWith("folder")) {
                // filePath is treated as relative to primary external storage with slashes
                // percent-encoded: "Download/app" becomes ".../primary:Download%2fapp".
                Uri filePathUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + filePath.replace("/", "%2f"));

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, filePathUri);

                // Started without a result callback, so the call resolves as soon as the picker is
                // shown.
                getActivity().startActivity(intent);

                call.resolve();
            } else {
                FileUtils.openFile(getContext(), filePath, mimeType);
                call.resolve();
            }
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    // Opens a map app with a caller-supplied "geo" URI or builds one from coordinates.
    @PluginMethod
    public void openGeo(PluginCall call) {
        try {
            String uri = call.getString("geo", "");
            if (uri == null || uri.isEmpty()) {
                double longitude = call.getDouble("longitude", 0.0);
                double latitude = call.getDouble("latitude", 0.0);
                int zoom = call.getInt("zoom", 16);
                String name = call.getString("name", "");

                // queryString 作为地图的查询参数
                uri = "geo:0,0?q=" + latitude + "," + longitude + "(" + Uri.encode(name) + ")&z=" + zoom;
            }

            Log.d(TAG, uri);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // Needed because the activity is started from a Context rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

            call.resolve();

        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    // Tries the settings screen for the "upush_high_channel" notification channel; if starting it
    // throws, the app details page is shown instead. The call resolves either way.
    @PluginMethod
    public void openSysNotificationSetting(PluginCall call) {
        try {
            Intent intent = new Intent();

            intent.setAction("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "upush_high_channel");

            // These extras are sent alongside the standard ones, with the same package name and
            // channel id values.
            intent.putExtra("app_package", getContext().getPackageName());
            intent.putExtra("app_uid", "upush_high_channel");

            getActivity().startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
            intent.setData(uri);

            getActivity().startActivity(intent);
        }

        call.resolve();
    }

    // Hands the URL to whichever app handles ACTION_VIEW for it. There is no catch here, so a
    // failure to start the activity is not turned into a rejection.
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getActivity().startActivity(intent);

        call.resolve();
    }

    // Asks for a phone-number row rather than a whole contact, which is what lets
    // pickContactResult read the NUMBER column directly.
    @PluginMethod
    public void pickPhoneContact(PluginCall call) {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(call, pickContactIntent, "pickContactResult");
    }

    @PluginMethod
    public void playNotificationSound(PluginCall call) {
        DeviceUtils.playSystemNotificationSound(getContext());
        call.resolve();
    }

    // Resolves one of three shapes: {} when DeviceUtils gives no model, {permission: "none"} when
    // the model has no number, or phoneNum with countryCode.
    @PluginMethod
    public void readPhoneNum(PluginCall call) {
        PhoneNumberModel phoneNumberModel = DeviceUtils.readPhoneNum(getContext());

        JSObject retObj = new JSObject();
        if (phoneNumberModel != null) {
            if (phoneNumberModel.getNumber() != null && !phoneNumberModel.getNumber().isEmpty()) {
                retObj.put("phoneNum", phoneNumberModel.getNumber());
                retObj.put("countryCode", phoneNumberModel.getCountryCode());
            } else {
                retObj.put("permission", "none");
            }
        }
        call.resolve(retObj);
    }

    // All call options go into VideoRecordConfig and are passed to VideoRecordActivity as the
    // "config" extra; recordVideoResult settles the call.
    @PluginMethod
    public void recordVideo(PluginCall call) {
        VideoRecordConfig config = new VideoRecordConfig(call.getData());

        Intent recordVideoIntent = new Intent(getContext(), VideoRecordActivity.class);
        recordVideoIntent.putExtra("config", config);
        startActivityForResult(call, recordVideoIntent, "recordVideoResult");
    }

    // When already granted, the result has no "request" key, which tells the page no dialog was
    // shown; otherwise completeAudioRecord settles the call.
    @PluginMethod
    public void requestAudioRecordPermission(PluginCall call) {
        if (getPermissionState("RECORD_AUDIO") != GRANTED) {
            requestPermissionForAlias("RECORD_AUDIO", call, "completeAudioRecord");
        } else {
            JSObject retObj = new JSObject();
            retObj.put("state", "granted");
            call.resolve(retObj);
        }
    }

    // Overlay permission can't be requested through a runtime dialog, so the app's overlay
    // settings screen is opened and requestFloatWinPermissionResult reads the outcome.
    @PluginMethod
    public void requestFloatWinPermission(PluginCall call) {
        if (!Settings.canDrawOverlays(getContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            startActivityForResult(call, intent, "requestFloatWinPermissionResult");
        } else {
            JSObject retObj = new JSObject();
            retObj.put("state", "granted");
            // false tells the page the permission was already held and no screen was shown.
            retObj.put("request", false);
            call.resolve(retObj);
        }
    }

    // Mirrors requestAudioRecordPermission for the READ_PHONE_NUMBERS alias, continuing in
    // completeReadPhoneNum.
    @PluginMethod
    public void requestReadPhoneNumbersPermission(PluginCall call) {
        if (getPermissionState("READ_PHONE_NUMBERS") != GRANTED) {
            requestPermissionForAlias("READ_PHONE_NUMBERS", call, "completeReadPhoneNum");
        } else {
            JSObject retObj = new JSObject();
            retObj.put("state", "granted");
            call.resolve(retObj);
        }
    }


    // Image and video files are copied into the shared media store and the call resolves here. Any
    // other type opens a create-document picker, and pickDirResult settles the call instead.
    @PluginMethod
    public void saveToMediaStore(PluginCall call) {
        String filePath = call.getString("filePath", "");
        String fileName = call.getString("fileName", "");

        String mimeType = FileUtils.getMimeType(fileName);

        JSObject ret = new JSObject();
        ret.put("mimeType", mimeType);

        try {
            // The choice follows the MIME type guessed from the file name, so "a.jpg" is stored as
            // media while "a.pdf" goes through the document picker.
            if (mimeType.startsWith("image") || mimeType.startsWith("video")) {
                String newFilePath = ImageUtils.saveMediaToMediaStore(getContext(), filePath, fileName, mimeType);
                // destPath is set only when the media store returns a path; location is "media"
                // either way.
                if (newFilePath != null) {
                    ret.put("destPath", newFilePath);
                }
                ret.put("location", "media");
            } else {
                ret.put("location", "file");

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                // Settled in pickDirResult, once the file is written where the user picked.
                startActivityForResult(call, intent, "pickDirResult");
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
            return;
        }

        call.resolve(ret);
    }

    // Only the first call creates and starts the sensor and its listener; later calls just update
    // the message id that is attached to loudspeaker events.
    @PluginMethod
    public void startAudioPlayProximitySensor(PluginCall call) {
        boolean loudspeaker = call.getBoolean("loudspeaker", true);
        boolean screen = call.getBoolean("screen", false);

        String messageId = call.getString("msgId", null);

        if (mProximitySensor == null) {
            mProximitySensor = new AudioPlayProximitySensor();
            mProximitySensor.start(getContext(), true);

            // Each loudspeaker switch is sent to the page as "loudspeakerStatusChanged", carrying
            // the msgId current at that moment rather than the one set when the listener was
            // registered.
            mProximitySensor.setLoudspeakerListener(enabled -> {
                JSObject ret = new JSObject();
                ret.put("loudspeaker", enabled);
                if (mProximitySensor.getMsgId() != null) {
                    ret.put("msgId", mProximitySensor.getMsgId());
                }
                notifyListeners("loudspeakerStatusChanged", ret);
            });
        }

        // A null msgId is stored too, and then the event is sent without a "msgId" key.
        mProximitySensor.setMsgId(messageId);

        call.resolve();
    }


    // Opens the system document picker with multiple selection allowed and every MIME type
    // accepted; pickFileResult settles the call.
    @PluginMethod
    public void startFilePicker(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "pickFileResult");
    }

    // QRCodeScanActivity returns its result to scanQRCodeResult.
    @PluginMethod
    public void startScanQRCode(PluginCall call) {
        Intent intent = new Intent(getContext(), QRCodeScanActivity.class);
        startActivityForResult(call, intent, "scanQRCodeResult");
    }

    // Safe to call with no sensor running. A null call is accepted so handleOnDestroy can reuse
    // this method.
    @PluginMethod
    public void stopAudioPlayProximitySensor(PluginCall call) {
        if (mProximitySensor != null) {
            mProximitySensor.stop();
            mProximitySensor = null;
        }

        if (call != null) {
            call.resolve();
        }
    }

    @PluginMethod
    public void switchSpeaker(PluginCall call) {
        // "loudspeaker" has no default here, so the page must always send it.
        boolean speaker = call.getBoolean("loudspeaker");

        DeviceUtils.switchSpeaker(getContext(), speaker);

        call.resolve();
    }

    // Public so code outside the plugin can push events to the page. The final true asks Capacitor
    // to keep the event when no listener is attached yet and deliver it once one is added.
    public void notify(String event, JSObject extraData) {
        notifyListeners(event, extraData, true);
    }

    // Window changes must run on the UI thread, so the whole body, including resolving the call,
    // happens inside runOnUiThread.
    @PluginMethod
    public void setBarHide(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Boolean hide = call.getBoolean("hide");

            Window window = getActivity().getWindow();
            // On Android 11 and above, hiding draws content behind a transparent navigation bar
            // without the contrast scrim; showing it again restores the layout and
            // currentBottomBarColor.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (hide) {
                    WindowCompat.setDecorFitsSystemWindows(window, false);
                    window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
                    window.setNavigationBarContrastEnforced(false);
                } else {
                    WindowCompat.setDecorFitsSystemWindows(window, true);
                    window.setNavigationBarColor(currentBottomBarColor);
                    window.setNavigationBarContrastEnforced(true);
                }
            } else {
                if (hide) {
                    // Before Android 11, hiding lets the layout extend beyond the screen's system
                    // bars through FLAG_LAYOUT_NO_LIMITS, and showing clears that flag.
                    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }

            // Recorded so later setBottomBarColor calls don't repaint a bar that is meant to stay
            // hidden.
            isBarHide = hide;
            call.resolve();
        });
    }

    // A missing color falls back to white and a missing darkButtons falls back to false; an
    // invalid color rejects before anything on the window changes.
    @PluginMethod
    public void setBottomBarColor(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            String hexColor = call.getString("color");
            Boolean darkButtons = call.getBoolean("darkButtons");

            if (hexColor == null || hexColor.isEmpty()) {
                hexColor = "#FFFFFF";
            }

            if (!validateHexColor(hexColor)) {
                call.reject("Invalid Hexadecimal color");
                return;
            }

            if (darkButtons == null) {
                darkButtons = false;
            }

            Window window = getActivity().getWindow();
            // true asks for dark navigation icons suited to a light bar; the default false keeps
            // light icons.
            WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(darkButtons);

            // Color.parseColor reads eight digits as #AARRGGBB, so "#80FFFFFF" is half-transparent
            // white. The value is stored even while the bar is hidden.
            currentBottomBarColor = Color.parseColor(hexColor);

            if (!isBarHide) {
                window.setNavigationBarColor(currentBottomBarColor);
            }

            call.resolve();
        });
    }
}
