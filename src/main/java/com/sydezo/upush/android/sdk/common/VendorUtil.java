/*
 * Picks which vendor push channel to use based on the device's identity. getPushType first checks
 * for a newer Honor device, using the manufacturer plus a system property read by reflection
 * through getBuildVersion. Otherwise it maps the lowercased Build.BRAND to a PushType and falls
 * back to FCM for any brand not listed.
 */
package com.sydezo.upush.android.sdk.common;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sydezo.upush.android.sdk.PushType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VendorUtil {
    /**
     * Brand names are compared against the lowercased Build.BRAND; only the ones named in
     * getPushType's switch select a channel.
     */
    public static final String PHONE_OPPO = "oppo";
    public static final String PHONE_ONE_PLUS = "oneplus";
    public static final String PHONE_REAL_ME = "realme";
    public static final String PHONE_HUAWEI = "huawei";
    public static final String PHONE_HONOR = "honor";
    public static final String PHONE_NOVA = "nova";
    public static final String PHONE_VIVO = "vivo";
    public static final String PHONE_IQOO = "iqoo";
    public static final String PHONE_SAMSUNG = "samsung";
    public static final String PHONE_XIAOMI = "xiaomi";
    public static final String PHONE_REDMI = "redmi";
    public static final String PHONE_MEIZU = "meizu";
    public static final String PHONE_HTC = "htc";
    public static final String PHONE_SONY = "sony";
    public static final String PHONE_LG = "lg";
    public static final String PHONE_LeMobile = "leMobile";
    public static final String PHONE_LENOVO = "lenovo";
    public static final String PHONE_NUBIA ="nubia";
    public static final String PHONE_RED_MAGIC ="redmagic";

    private static final String tag = VendorUtil.class.toString();


    /**
     * Reads a system property by reflection through SystemProperties.get(String). The method is
     * static, so the receiver passed to invoke is ignored. Any failure is logged under the tag
     * "HONOR" and yields "".
     */
    public static String getBuildVersion(String param) {
        String result = "";
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getDeclaredMethod("get", String.class);
            result = ((String) method.invoke(clz, param));
        } catch (ClassNotFoundException e) {
            Log.e("HONOR", "getBuildVersion ClassNotFoundException" + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("HONOR", "getBuildVersion NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("HONOR", "getBuildVersion IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e("HONOR", "getBuildVersion InvocationTargetException" + e.getMessage());
        } catch (Exception e) {
            Log.e("HONOR", "getBuildVersion Exception" + e.getMessage());
        }
        Log.i("HONOR", "getBuildVersion: " + result);
        return result;
    }


    public static PushType getPushType() {
        String brand = Build.BRAND;
        Log.d(tag, "Brand " + brand);
        // The Honor check must run before the switch, because the brand "honor" on its own maps to
        // HUAWEI.
        if(isHonorNewDevice()){
            return PushType.HONOR;
        }else {
            // For example, brand "Redmi" lowercases to "redmi" and gives XIAOMI, while "sony" has
            // no case and falls through to FCM.
            switch (brand.toLowerCase()) {
                case VendorUtil.PHONE_HUAWEI:
                case VendorUtil.PHONE_HONOR:
                case VendorUtil.PHONE_NOVA:
                    return PushType.HUAWEI;
                case VendorUtil.PHONE_OPPO:
                case VendorUtil.PHONE_ONE_PLUS:
                case VendorUtil.PHONE_REAL_ME:
                    return PushType.OPPO;
                case VendorUtil.PHONE_VIVO:
                case VendorUtil.PHONE_IQOO:
                    return PushType.VIVO;
                case VendorUtil.PHONE_XIAOMI:
                case VendorUtil.PHONE_REDMI:
                    return PushType.XIAOMI;
                case VendorUtil.PHONE_SAMSUNG:
                    return PushType.SAMSUNG;
                case VendorUtil.PHONE_MEIZU:
                    return PushType.MEIZU;
                default:
                    return PushType.FCM;
            }
        }
    }

    /**
     * 检测是否是荣耀原系统
     */
    public static boolean isHonorOldDevice() {
        // An empty property counts as not old; the value must contain MagicUI or MagicOS.
        String emuiVersion = getBuildVersion("ro.build.version.emui");
        // 检测是否是荣耀原系统
        return !TextUtils.isEmpty(emuiVersion) && (emuiVersion.contains("MagicUI") || emuiVersion.contains("MagicOS"));
    }

    /**
     * 检测设备厂商是否是荣耀
     */
    private static boolean isHonorDevice() {
        String manufacturer = Build.MANUFACTURER;
        // The comparison ignores case, so "Honor" and "HONOR" both match.
        return manufacturer.equalsIgnoreCase("HONOR");
    }

    /**
     * 检测是否是新荣耀设备
     */
    private static boolean isHonorNewDevice() {
        // For example, manufacturer "HONOR" with no MagicUI or MagicOS in the property gives
        // HONOR. With "MagicUI" present, the device goes through the brand switch, where "honor"
        // yields HUAWEI.
        return isHonorDevice() && !isHonorOldDevice();
    }

}
