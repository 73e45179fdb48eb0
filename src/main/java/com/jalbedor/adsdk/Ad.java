/*
 * Fetches pop-up ad content from a server and caches it in the app's default SharedPreferences for
 * two ad kinds, fit-size and full-screen. initial schedules a repeating alarm aimed at
 * SyncADState. For each kind whose cached page is blank, it calls requestPopAD, which builds a
 * JSON payload of device and app fields, encrypts and hex-encodes it, and posts it from a
 * background thread. savePopAd stores the response page, pvid and size; for full-screen it
 * downloads the image and inlines it into the page as base64. getPopAd reads those keys back and
 * clearPopAd blanks them, so the key constants are the state these methods share.
 */
package com.jalbedor.adsdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.jalbedor.adsdk.notification.SyncADState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad {

    /**
     * Preference keys for cached ad fields, which savePopAd, getPopAd and clearPopAd must all use
     * alike. The pvid key is built per type as the type's string form followed by PVID_KEY_SUFFIX.
     */
    static final String FullSCREEN_PAGE_KEY = "fullscreen_page_Key";
    static final String FULLSCREEN_IMGSRCORIGINAL_KEY = "fullscreen_imgsrcoriginal_key";
    static final String FITSIZE_PAGE_KEY = "fitsize_page_key";
    static final String FITSIZE_WIDTH_KEY = "fitsize_width_key";
    static final String FITSIZE_HEIGHT_KEY = "fitsize_height_key";
    static final String PVID_KEY_SUFFIX = "_pvid_key";

    /**
     * Builds the request body on the calling thread and does the network round trip on a new
     * thread, so it returns before any response arrives. A JSONException while building abandons
     * the request with nothing sent.
     */
    private static void requestPopAD(final Context context,
                                     final PopAd.PopAdType adType, boolean isHtml) {

        final JSONObject json = new JSONObject();
        try {
            // The location ID is the app key plus a per-type suffix: with APP_KEY "abc", FitSize
            // sends "abc_2" and FullScreen sends "abc_1". Any other type sends no locationID.
            if (adType.equals(PopAd.PopAdType.FitSize)){
                json.put("locationID", Util.APP_KEY+"_2");//lid
            }
            else if (adType.equals(PopAd.PopAdType.FullScreen)){
                json.put("locationID", Util.APP_KEY+"_1");//lid
            }
            // expandDataOne
            if (!TextUtils.isEmpty(Util.expandDataOne)){
                json.put("expandDataOne", Util.expandDataOne);
            }
            // expandDataTwo
            if (!TextUtils.isEmpty(Util.expandDataTwo)){
                json.put("expandDataTwo", Util.expandDataTwo);
            }

            json.put("packagename", Util.getPackageName(context));
            json.put("vCode", Util.getClientVersionCode(context));
            json.put("vName", Util.getClientVersionDescription(context));

            json.put("MAC", Util.getMACAddress(context));
            json.put("IMEI", Util.getIMEI(context));
            json.put("IMSI", Util.getIMSI(context));

            json.put("brand", Util.getDeviceBrand());
            json.put("model", Util.getDeviceModel());
            json.put("manufacturer", Util.getDeviceManufacturer());
            json.put("androidVersion", Util.getVersionString());
            json.put("language", Util.getClientLanguage());
            json.put("resolution", Util.getClientResolution(context));
            json.put("density", Util.getClientDensity(context));
            json.put("netWork", Util.getConnectionType(context));
            if (Util.APP_KEY != null) {
                json.put("appKey", Util.APP_KEY);
            }
            json.put("sdkVersion", 10);

            // The isHtml flag goes to the server as 1 or 0; initial always passes true.
            if (isHtml) {
                json.put("html", 1);// 支持
            } else {
                json.put("html", 0);// 不支持
            }



            // The JSON object is final and not changed after this point, so the thread reads a
            // complete payload.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The payload is encrypted, then hex-encoded, and sendRequestJson posts it
                        // as the requestJson form field to the pop-ad URL from URLUtils. Any
                        // exception here is printed and the request is dropped.
                        byte[] result = Util.encryptInternal("<ENCRYPTION_KEY>",
                                json.toString().getBytes("utf-8"));
                        String resultString = Util.toHexString(result);

                        URLListContent urls = URLUtils.getURLList(context,
                                System.currentTimeMillis());

                        String response = LogUtils.sendRequestJson(context,
                                urls.popadurl, resultString);
                        // The raw response body goes to savePopAd on this background thread, so
                        // the preference writes happen off the caller's thread.
                        savePopAd(context, adType, response);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Arms the sync alarm, then requests only the ad kinds with no cached page, so a cached ad
     * stops a new request for that kind. Any exception, including a null returned by getPopAd, is
     * swallowed.
     */
    public static void initial(Context context ){
        try {
            registerAlarmBroadcastReceiver(context );
            PopAdObject popAdObject_fitSize = getPopAd(context, PopAd.PopAdType.FitSize);
            PopAdObject popAdObject_fullScreen = getPopAd(context, PopAd.PopAdType.FullScreen);


            if (TextUtils.isEmpty(popAdObject_fitSize.page.trim())){
                requestPopAD( context, PopAd.PopAdType.FitSize ,true);
            }
            if (TextUtils.isEmpty(popAdObject_fullScreen.page.trim())){
                requestPopAD( context, PopAd.PopAdType.FullScreen  ,true);
            }
        }
        catch(Exception exp ){
        }
    }


    /**
     * Blanks each key rather than removing it, so getPopAd afterwards reads empty strings and
     * initial will request that type again.
     */
    static void clearPopAd(Context context, PopAd.PopAdType adType) {
        saveValue(context, adType + PVID_KEY_SUFFIX, "");
        if (adType.equals(PopAd.PopAdType.FitSize)) {
            saveValue(context, FITSIZE_PAGE_KEY, "");
            saveValue(context, FITSIZE_WIDTH_KEY, "");
            saveValue(context, FITSIZE_HEIGHT_KEY, "");
        } else if (adType.equals(PopAd.PopAdType.FullScreen)) {
            saveValue(context, FullSCREEN_PAGE_KEY, "");
            saveValue(context, FULLSCREEN_IMGSRCORIGINAL_KEY, "");
        }
    }

    /**
     * Does nothing when parsePopAd returns null. Each saveValue commits on its own, so a
     * concurrent reader may see the page before width and height are written.
     */
    static void savePopAd(Context context, PopAd.PopAdType adType,String json) {
        PopAdObject popAdObject = PopAd.parsePopAd(json);

        if (popAdObject != null) {
            // A null pvid removes the key, since putString with null acts as remove, and it then
            // reads back as an empty string.
            saveValue(context, adType + PVID_KEY_SUFFIX, popAdObject.pvid);

            if (adType.equals(PopAd.PopAdType.FitSize)) {
                saveValue(context, FITSIZE_PAGE_KEY, popAdObject.page);
                try{
                    saveValue(context, FITSIZE_WIDTH_KEY,
                            String.valueOf(popAdObject.width));
                    saveValue(context, FITSIZE_HEIGHT_KEY,
                            String.valueOf(popAdObject.height));
                }catch(Exception exp ){
                }
            } else if (adType.equals(PopAd.PopAdType.FullScreen)) {
                // The page is stored first in its original form, so if the download yields no file
                // name the cached page still points at the remote image URL.
                saveValue(context, FullSCREEN_PAGE_KEY, popAdObject.page);
                String fileName = Util.downloadImageByUrl(context,
                        popAdObject.picSrcOriginal);
                if (fileName.trim().length() > 0) {
                    saveValue(context, FULLSCREEN_IMGSRCORIGINAL_KEY,
                            popAdObject.picSrcOriginal);


                    // inline the downloaded image into the page as a data URI
                    String base64 = "data:image/gif;base64,";
                    // imgToBase64 returns null when the file can't be decoded; the page then keeps
                    // the remote URL but is still re-saved and the file still deleted.
                    String data = imgToBase64(fileName);
                    if (data != null)
                        popAdObject.page = popAdObject.page.replace(popAdObject.picSrcOriginal,  base64 + data);

                    saveValue(context, FullSCREEN_PAGE_KEY, popAdObject.page);

                    // The downloaded file is only needed for encoding, so it is removed once the
                    // page is saved; delete failures are ignored.
                    try {
                        File file = new File(fileName);
                        file.delete();
                    }
                    catch(Exception exp ) {
                    }
                }
            }


        }
    }

    /**
     * Rebuilds an ad object from preferences, where missing keys read as empty strings. For any
     * type other than the two handled it returns null, because the pvid line then throws and the
     * catch returns the unset variable.
     */
    static PopAdObject getPopAd(Context context, PopAd.PopAdType adType) {

        PopAdObject popAdObject = null;
        try {
            if (adType.equals(PopAd.PopAdType.FullScreen)) {
                popAdObject = new PopAdObject();
                popAdObject.page = getValue(context, FullSCREEN_PAGE_KEY);
                popAdObject.picSrcOriginal = getValue(context,
                        FULLSCREEN_IMGSRCORIGINAL_KEY);
            } else if (adType.equals(PopAd.PopAdType.FitSize)) {
                popAdObject = new PopAdObject();
                popAdObject.page = getValue(context, FITSIZE_PAGE_KEY);
                // Width and height are parsed only when a page is cached. If either stored value
                // is empty or non-numeric, Integer.valueOf throws and the catch skips pvid. The
                // object then comes back with its page but default width, height and pvid.
                if (popAdObject.page.trim().length() != 0) {
                    popAdObject.width = Integer.valueOf(getValue(context,
                            FITSIZE_WIDTH_KEY));
                    popAdObject.height = Integer.valueOf(getValue(context,
                            FITSIZE_HEIGHT_KEY));
                }
            }
            popAdObject.pvid = getValue(context, adType + PVID_KEY_SUFFIX);
        } catch (Exception exp) {
        }
        return popAdObject;
    }


    /**
     * commit writes synchronously and blocks until the write finishes; its boolean result is
     * ignored.
     */
    private static void saveValue(Context context, String key, String value) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns an empty string for a missing key or any failure, so callers can trim the result
     * without a null check.
     */
    private static String getValue(Context context, String key) {
        try {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            return sp.getString(key, "");
        } catch (Exception exp) {
            return "";
        }
    }


    /**
     * Both the intent and the PendingIntent use the application context. Each call uses request
     * code 0 and the same explicit intent, so it matches the earlier PendingIntent and
     * AlarmManager replaces that alarm rather than adding another.
     */
    private static void registerAlarmBroadcastReceiver(Context context) {
        AlarmManager aManager = (AlarmManager) context.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        Intent it = new Intent(context.getApplicationContext(),
                SyncADState.class);
        it.setAction("android.intent.action.ALARM_RECEIVER");
        PendingIntent pt = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, it, 0);
        // ELAPSED_REALTIME counts from boot and does not wake the device. A first trigger 30 s
        // after boot is normally already past, so the alarm fires almost at once and then every 30
        // s.
        aManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                30 * 1000L, 30 * 1000L, pt);
    }

    /**
     * Decodes the file to a Bitmap and re-encodes it at quality 100, choosing the format by
     * extension: .png and .gif become PNG, .jpg and anything else JPEG. It returns null for a null
     * or empty path or an undecodable file, since the resulting NullPointerException is caught.
     */
    public static String imgToBase64(String imgPath) {
        Bitmap bitmap = null;
        if (imgPath != null && imgPath.length() > 0) {
            bitmap = readBitmap(imgPath);
        }
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            if (imgPath.endsWith(".jpg")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else if (imgPath.endsWith(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else if (imgPath.endsWith(".gif")) {
                // Bitmap can't encode GIF, so GIF input is re-encoded as PNG.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }

            out.flush();
            out.close();

            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns all the
            // data and the second close in finally changes nothing.
            byte[] imgBytes = out.toByteArray();
            return Base64.encodeToString(imgBytes, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * BitmapFactory.decodeFile returns null when the file can't be decoded; the catch also turns
     * any thrown exception into null.
     */
    private static Bitmap readBitmap(String imgPath) {
        try {
            return BitmapFactory.decodeFile(imgPath);
        } catch (Exception e) {
            return null;
        }
    }
}
