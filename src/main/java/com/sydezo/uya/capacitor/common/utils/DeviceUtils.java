/*
 * Provides stateless helpers that read or change device state through Android system services and
 * resources. Some convert density-independent sizes to pixels and read screen facts. Others check
 * or route audio output. A third group plays feedback, and one reads the SIM's line-one number.
 * Each method takes a Context and works on its own, and the class keeps no fields between calls.
 */
package com.sydezo.uya.capacitor.common.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.sydezo.uya.capacitor.common.model.PhoneNumberModel;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class DeviceUtils {

    /**
     * Scales by densityDpi / 160, the baseline density, and adds 0.5 so a caller that truncates
     * gets a rounded result. For example, 10 dp at 480 dpi gives 10 * 3 + 0.5 = 30.5, which
     * truncates to 30.
     */
    public static float dip2px(Context context, float dpValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpi = metrics.densityDpi / 160f;
        return dpValue * dpi + 0.5f;
    }


    /**
     * Uses the same conversion for each dimension, so width and height each carry the +0.5
     * rounding offset.
     */
    public static SizeF dip2px(Context context, SizeF sizeF) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpi = metrics.densityDpi / 160f;
        float w = sizeF.getWidth() * dpi + 0.5f;
        float h = sizeF.getHeight() * dpi + 0.5f;
        return new SizeF(w, h);
    }

    /**
     * Looks up this app's own ApplicationInfo by package name and returns its label, cast to
     * String.
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return (String) packageManager.getApplicationLabel(applicationInfo);


    }

    public static Size getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point point = new Point();
        // getRealSize does not subtract system decorations such as the navigation bar, so the
        // result is the full display in pixels for the current rotation.
        defaultDisplay.getRealSize(point);
        int width = point.x;
        int height = point.y;

        return new Size(width, height);

    }


    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Masks out the size bits of screenLayout. The size constants increase with screen size,
        // so both LARGE and XLARGE count as tablets.
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    /**
     * 是否有线讲话
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean checkIsWired(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Checks output devices only. A Bluetooth A2DP or SCO output returns true just as a wired
        // headset or wired headphones do.
        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            ) {
                //外接设备
                return true;
            }
        }
        return false;

    }


    /**
     * 是否连接了蓝牙耳机或A2DP设备
     */

    public static boolean checkBluetoothOn(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter, so nothing is connected.
        if (bluetoothAdapter == null) return false;
        // Checks the headset profile first, then A2DP, and returns true if either is connected.
        // BluetoothHeadset.STATE_CONNECTED is the constant inherited from BluetoothProfile, so
        // both comparisons test the same value.
        int headset = bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
        if (headset == BluetoothProfile.STATE_CONNECTED) return true;
        int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        if (a2dp == BluetoothHeadset.STATE_CONNECTED) return true;
        return false;

    }


    /**
     * Both branches put audio in communication mode, in a different order. For the loudspeaker,
     * the mode is set before speakerphone is turned on. For the earpiece, speakerphone is turned
     * off first and the voice-call stream is raised to its maximum. Any exception is printed and
     * ignored.
     */
    public static void switchSpeaker(Context context, boolean out) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (out) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, streamVolume, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * The ringtone is fetched through the application context. Vibration lasts 300 ms and happens
     * only when the hardware has a vibrator. Any exception, including one from a null ringtone, is
     * printed and ignored.
     */
    public static void  playSystemNotificationSound(Context context) {
        try {
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone  ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationUri);
            ringtone.play();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()){
                vibrator.vibrate(300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Has three outcomes. Without READ_PHONE_NUMBERS, it returns the empty model. With a parsable
     * line-one number, it returns a model holding the national number and a '+'-prefixed country
     * code. If the number is null or parsing throws, it returns null.
     */
    public static PhoneNumberModel readPhoneNum(Context context) {

        final PhoneNumberModel model = new PhoneNumberModel();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int checkSelfPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS);
        if (checkSelfPermission!= PackageManager.PERMISSION_GRANTED)
            return  model;
        String line1Number = telephonyManager.getLine1Number();
        if (line1Number!=null){
            try {
                PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
                // CN applies only when the number has no leading '+', in which case it is read as
                // a national number with country code 86.
                Phonenumber.PhoneNumber pn =   instance.parse(line1Number, "CN");
                model.setNumber(String.valueOf(pn.getNationalNumber()));
                model.setCountryCode("+"+pn.getCountryCode());
                return model;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

}
