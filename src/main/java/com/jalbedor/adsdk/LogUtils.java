/*
 * Sends usage logs and ad requests to the server over Apache HttpClient, and gates Android logcat
 * output. sendLog builds a JSON object holding the log type, an optional detail and the same
 * device and app fields as the pop-ad request in Ad. On a new thread it encrypts and hex-encodes
 * that object and passes it to sendLogHTTPRequest, which looks up the log URL and posts through
 * sendRequestJson. buildLogDetail produces the detail string that callers pass to sendLog. The
 * other senders run on the calling thread with 10-second connect and read timeouts.
 */
package com.jalbedor.adsdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {

    /**
     * Log type names sent as LogType; the constant's value is the exact string the server
     * receives.
     */
    public static final String LOG_INIT = "Init";// 初始化
    public static final String LOG_DOWNLOAD_START = "DownloadStart";// 開始下載
    public static final String LOG_DOWNLOAD_FINISHED = "DownloadFinished";// 下載完畢
    public static final String LOG_INSTALL_START = "InstallStart";// 開始安裝
    public static final String LOG_INSTALL_FINISHED = "InstallFinished";// 安裝完畢
    public static final String LOG_CLICK = "Click";// 點擊
    public static final String LOG_CLOSE_BANNER = "close_banner";// 关闭banner
    public static final String LOG_WEB_LOAD_URL = "Web_Load_URL";// 筛选url后的广告页面url
    public static final String LOG_POP_UP_WEB_LOAD_URL = "Pop_Up_Web_Load_URL";
    // 弹窗广告从WEB服务器筛选的url
    public static final String LOG_CLICK_LOADING = "ClickLoding";// 广告在载入之前点击数
    public static final String LOG_CLICK_LOADFINISH = "ClickLoadFinish";// 广告在载入之后点击数

    /**
     * All flags are true, so v, d, i, w and e always forward to android.util.Log.
     */
    public static final boolean VDBG = true;
    public static final boolean DDBG = true;
    public static final boolean IDBG = true;
    public static final boolean EDBG = true;
    public static final boolean WDBG = true;

    public static final String ADTAG = "AD_LOG_TAG";

    /**
     * 生成运营参数
     *
     * @param locationID
     * @param ADPParam
     * @param clickType
     * @param downloadURL
     * @return
     */
    public static String buildLogDetail(String locationID, String ADPParam,
                                        String clickType, String downloadURL) {
        // Only non-empty arguments become keys: ("abc_1", null, "1", "") gives
        // {"lid":"abc_1","clickType":"1"}. Returns null only if building the JSON throws.
        String result = null;
        JSONObject detailJSON = new JSONObject();
        try {
            if (!TextUtils.isEmpty(locationID)) {
                detailJSON.put("lid", locationID);
            }
            if (!TextUtils.isEmpty(ADPParam)) {
                detailJSON.put("ADP", ADPParam);
            }
            if (!TextUtils.isEmpty(clickType)) {
                detailJSON.put("clickType", clickType);
            }
            if (!TextUtils.isEmpty(downloadURL)) {
                detailJSON.put("url", downloadURL);
            }
            result = detailJSON.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 发送日志
     *
     * @param context
     * @param logType 日志类型
     */
    public static void sendLog(final Context context, String logType,
                               String logDetail) {

        // Returns without sending when the context is null or the type is empty. logDetail is
        // optional and, when present, is added as a string rather than as a nested object.
        if (context == null || TextUtils.isEmpty(logType)) {
            return;
        }

        final JSONObject json = new JSONObject();
        try {
            json.put("LogType", logType);
            // logDetail
            if (!TextUtils.isEmpty(logDetail)) {
                json.put("LogDetail", logDetail);
            }
            // expandDataOne
            if (!TextUtils.isEmpty(Util.expandDataOne)) {
                json.put("expandDataOne", Util.expandDataOne);
            }
            // expandDataTwo
            if (!TextUtils.isEmpty(Util.expandDataTwo)) {
                json.put("expandDataTwo", Util.expandDataTwo);
            }

            // These device and app fields match the pop-ad request in Ad, so both endpoints
            // receive the same identifiers.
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

            // sdkVersion is fixed at 10, the same value the pop-ad request sends.
            json.put("sdkVersion", 10);

            // Encryption and the network call run on a new thread, so sendLog returns at once; any
            // failure is printed and the log is dropped.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        byte[] result = Util.encryptInternal("<ENCRYPTION_KEY>",
                                json.toString().getBytes("utf-8"));
                        String resultString = Util.toHexString(result);
                        sendLogHTTPRequest(context, resultString);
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
     * 发送GET请求
     *
     * @param context
     * @param url     请求地址
     */
    public static void sendReportHttpRequest(Context context, String url) {
        // Sends a GET and reads the status code without using it; the body is never read. It runs
        // on the calling thread and can block for up to the timeouts.
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // Both timeouts are in milliseconds, so 10000 is 10 s.
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            HttpGet httpGet = new HttpGet(url);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            httpResponse.getStatusLine().getStatusCode();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 不獲取設備號，直接發送信息
     *
     * @param context
     * @param params
     */
    public static void sendLogWithoutDeviceInfo(Context context,
                                                List<NameValuePair> params) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

            // The user agent is the default string, with "||" and the app key appended when the
            // key is set, e.g. "<default>||abc".
            String userAgent = Util.getDefaultUserAgentString(context);
            if (Util.APP_KEY != null) {
                userAgent += "||" + Util.APP_KEY;
            }

            HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
            URLListContent logUrl = URLUtils.getURLList(context,
                    System.currentTimeMillis());
            // With no log URL available, nothing is sent.
            if (logUrl == null || TextUtils.isEmpty(logUrl.logurl)) {
                return;
            }
            HttpPost httpPostSender = new HttpPost(logUrl.logurl);
            // The caller's pairs are sent form-encoded as given, with no device fields or
            // encryption added here.
            httpPostSender.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse httpResponse = httpClient.execute(httpPostSender);
            httpResponse.getStatusLine().getStatusCode();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求某个URl
     *
     * @param context
     * @param url     请求地址
     * @param json
     */
    public static String sendRequestJson(Context context, String url,
                                         String json) {
        // Posts json as the single form field requestJson and returns the body decoded as UTF-8
        // when the status is 200. Any other status or any exception yields an empty string, so
        // callers can't tell failure from an empty body.
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

            String userAgent = Util.getDefaultUserAgentString(context);
            if (Util.APP_KEY != null) {
                userAgent += "||" + Util.APP_KEY;
            }

            HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);

            HttpPost httpPostSender = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("requestJson", json));

            httpPostSender.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpResponse = httpClient.execute(httpPostSender);
            int responseCode = httpResponse.getStatusLine().getStatusCode();

            if (responseCode == 200) {
                BufferedInputStream is = new BufferedInputStream(
                        httpResponse.getEntity().getContent());

                ByteArrayOutputStream byteos = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop; the whole body is
                // buffered in memory before decoding.
                while ((len = is.read(buf)) > 0) {
                    byteos.write(buf, 0, len);
                }
                byte[] content = byteos.toByteArray();
                String temp = new String(content, "utf-8");

                byteos.close();
                byteos = null;
                buf = null;
                return temp;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return "";
    }

    /**
     * 向服务器端发送日志
     *
     * @param context
     * @param logString
     */
    public static void sendLogHTTPRequest(Context context, String logString) {
        // Runs synchronously and ignores the response. logString is expected to be encoded
        // already, as sendLog does before calling here.
        URLListContent logUrl = URLUtils.getURLList(context,
                System.currentTimeMillis());
        if (logUrl == null || TextUtils.isEmpty(logUrl.logurl)) {
            return;
        }

        sendRequestJson(context, logUrl.logurl, logString);
    }

    /**
     * Each wrapper forwards to android.util.Log only while its matching flag is true.
     */
    public static void v(String tag, String msg) {
        if (VDBG) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DDBG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (IDBG) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (WDBG) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (EDBG) {
            android.util.Log.e(tag, msg);
        }
    }

}
