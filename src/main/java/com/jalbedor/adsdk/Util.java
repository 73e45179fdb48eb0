/*
 * Gathers app, device, display and network facts and turns them into an encrypted, hex-encoded
 * request body. It also downloads images into the cache directory and converts dimension units.
 * Each reader that queries a system service catches its own failures and returns "" or 0, so a
 * missing permission or service blanks one field instead of failing the request. getRequestBody
 * calls these readers in turn, serialises their values to JSON, then runs the UTF-8 bytes through
 * encryptInternal and toHexString. APP_KEY and the other static fields are global state shared by
 * every caller.
 */
package com.jalbedor.adsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Util {

    // set by the host app
    public static String APP_KEY;
    public static String expandDataOne;
    public static String expandDataTwo;

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Any failure, such as the package not being found, yields 0, which getRequestBody then sends
     * as vCode.
     */
    public static int getClientVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * versionName can be null, and that case, like any failure, becomes "".
     */
    public static String getClientVersionDescription(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the application context to reach the Wi-Fi service. If the service is missing, the
     * resulting NullPointerException is caught inside the try, so the method returns "" there as
     * well.
     */
    public static String getMACAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reading the device id without phone-state permission throws SecurityException. That is
     * caught, so the field is sent empty instead of failing the whole body.
     */
    public static String getIMEI(Context context) {
        try {
            String imei = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            String imsi = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getVersionString() {
        return Build.VERSION.RELEASE;
    }

    public static String getClientLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Gives width then height in pixels for the current orientation; for example, 1080 by 1920
     * gives "1080x1920".
     */
    public static String getClientResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static float getClientDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns "" when no network is active; otherwise it returns the platform's type name, such as
     * "WIFI" or "MOBILE".
     */
    public static String getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? "" : info.getTypeName();
    }

    /**
     * A network must be active and also report itself connected, so a network that is still
     * connecting counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The key's UTF-8 bytes must be 16, 24 or 32 long, or init throws InvalidKeyException. With
     * ECB and PKCS5 padding, the output is rounded up to the next 16-byte block and always gains
     * at least one byte: 20 bytes in gives 32 out, and 16 bytes in also gives 32.
     */
    public static byte[] encryptInternal(String key, byte[] content) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), "AES"));
        return cipher.doFinal(content);
    }

    /**
     * Writes two lowercase hex digits per byte, and %02x prints negative bytes as unsigned, so -1
     * gives "ff". The result is always twice the array length, and an empty array gives "".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 下载图片到缓存目录
     *
     * @return 文件路径，失败时为空串
     */
    public static String downloadImageByUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The name comes from the current millisecond, so two downloads with the same suffix
        // started in the same millisecond write to one file.
        File file = new File(context.getCacheDir(), "popad_" + System.currentTimeMillis()
                + (dot < 0 ? "" : name.substring(dot)));
        try (InputStream in = new URL(url).openStream();
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return "";
        }
    }

    /**
     * Converts a value in the given TypedValue unit to pixels; for example, 10 in COMPLEX_UNIT_DIP
     * at density 2.0 gives 20.0.
     */
    public static float getRawSize(Context context, int unit, float size) {
        return TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the http.agent system property, not a WebView's agent string, and returns "" when that
     * property is unset.
     */
    public static String getDefaultUserAgentString(Context context) {
        String userAgent = System.getProperty("http.agent");
        return userAgent == null ? "" : userAgent;
    }

    /**
     * 请求体：加密后的设备信息JSON(十六进制)
     */
    public static String getRequestBody(Context context, double latitude, double longitude,
                                        String appKey, String locationID, boolean testing, String keywords) {
        try {
            // Every helper below already maps its own failures to "" or 0, so only JSON or cipher
            // errors reach the catch.
            JSONObject json = new JSONObject();
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("appKey", appKey);
            json.put("locationID", locationID);
            json.put("testing", testing);
            // JSONObject.put with a null value removes the key, so a null appKey, locationID or
            // keywords is simply absent from the body.
            json.put("keywords", keywords);
            json.put("packagename", getPackageName(context));
            json.put("vCode", getClientVersionCode(context));
            json.put("vName", getClientVersionDescription(context));
            json.put("MAC", getMACAddress(context));
            json.put("IMEI", getIMEI(context));
            json.put("IMSI", getIMSI(context));
            json.put("brand", getDeviceBrand());
            json.put("model", getDeviceModel());
            json.put("manufacturer", getDeviceManufacturer());
            json.put("androidVersion", getVersionString());
            json.put("language", getClientLanguage());
            json.put("resolution", getClientResolution(context));
            json.put("density", getClientDensity(context));
            json.put("netWork", getConnectionType(context));
            json.put("sdkVersion", 10);
            // The serialised JSON is encoded as UTF-8, encrypted and hex-encoded, so a successful
            // body is always a non-empty, even-length, lowercase hex string.
            return toHexString(encryptInternal("<ENCRYPTION_KEY>", json.toString().getBytes("utf-8")));
        } catch (Exception e) {
            // Any JSON or cipher failure gives callers an empty body instead of an exception.
            e.printStackTrace();
            return "";
        }
    }
}
