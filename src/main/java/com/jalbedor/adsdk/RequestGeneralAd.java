/*
 * Turns an ad server's JSON reply into an AdResponse. A reply whose ResponseAction is "ra" first
 * triggers a relay: a GET or POST to a URL named in the reply, whose body is then posted to
 * backurl. The JSON returned from backurl is parsed like a direct reply. After either path, the
 * PVID is copied in, and a positive SyncAfter is saved through BannerInformationCache.
 */
package com.jalbedor.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.jalbedor.adsdk.banner.BannerInformationCache;
import com.jalbedor.adsdk.data.ClickType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 广告请求返回的JSON解析。
 * 
 * 包括第三方广告的http请求、结果回传以及错误处理。
 */
public class RequestGeneralAd extends RequestAd<AdResponse> {

	/**
	 * Appended to the user agent of the relay callback. It is null with the no-argument
	 * constructor, which puts the text null in the header.
	 */
	private String locationID;

	public RequestGeneralAd(String locationID) {
		this.locationID = locationID;
	}

	public RequestGeneralAd() {
	}

	public RequestGeneralAd(InputStream xmlInputStream) {
		is = xmlInputStream;
		LogUtils.d(LogUtils.ADTAG, "Parse is null" + (is == null));
	}

	/**
	 * Returns null, rather than throwing, when jsonText is not valid JSON; errors while reading
	 * fields come back from the helpers as RequestException. A SyncAfter of 0 or less, including a
	 * missing key, leaves the saved time unchanged.
	 */
	@Override
	public AdResponse parse(String jsonText, boolean testing, Context context)
			throws RequestException {

		JSONObject tempNote = null;

		AdResponse returnValue = null;

		try {
			tempNote = new JSONObject(jsonText);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		LogUtils.i(LogUtils.ADTAG, "ad response json " + jsonText);

		if (tempNote == null) {
			return null;
		}

		String responseAction = tempNote.optString("ResponseAction");

		if (responseAction != null && responseAction.equals("ra")) {

			LogUtils.i(LogUtils.ADTAG, "ad start parse with third party");
			returnValue = parseBannnerURLWithThirdParty(tempNote, context);

		} else {

			LogUtils.i(LogUtils.ADTAG, "ad start parse no third party");
			returnValue = parseBannerURL(tempNote, context);

		}

		// 重新设定sync时间

		if (returnValue != null) {

			try {
				// optString gives an empty string when PVID is absent.
				returnValue.setPVID(tempNote.optString("PVID"));
			} catch (Exception exp) {

			}

			if (returnValue.getSyncAfter() > 0) {
				LogUtils.i(LogUtils.ADTAG,
						"save cache,syncAfter " + returnValue.getSyncAfter());
				BannerInformationCache.saveSyncAterTimeStamp(
						returnValue.getSyncAfter(), context);
			}
		}

		return returnValue;

	}

	// 处理返回的JSON
	private AdResponse parseBannerURL(JSONObject tempNote, Context contex)
			throws RequestException {

		// Missing keys take optInt's 0 or optString's empty string. A missing Detail object makes
		// the first read fail, which surfaces as RequestException. Keys are case-sensitive: height
		// is read in lower case and Width with a capital.
		AdResponse returnValue = new AdResponse();

		try {

			JSONObject detailNode = tempNote.optJSONObject("Detail");

			// 开始构造返回对象
			returnValue.setIsShow(detailNode.optInt("IsShow"));
			returnValue.setIsSmartShow(detailNode.optInt("IsSmartShow"));
			returnValue.setUrl(detailNode.optString("Url"));
			returnValue.setProverb(detailNode.optString("Proverb"));
			returnValue.setSyncAfter(detailNode.optInt("SyncAfter"));
			returnValue.setType(5);

			String naviType = detailNode.optString("NavigateType");

			// Any NavigateType other than ClickType.INAPP, including a missing one, maps to
			// BROWSER.
			if (naviType.equals(ClickType.INAPP))
				returnValue.setClickType(ClickType.INAPP);
			else
				returnValue.setClickType(ClickType.BROWSER);

			// 点击URL设置
			returnValue.setClickUrl("http://www.baidu.com");

			// 设定网页显示时候的关闭button设置

			returnValue
					.setCloseButtonLocation(detailNode.optString("CloseLocation"));

			// 设定banner的宽和高

			returnValue.setBannerHeight(detailNode.optInt("height"));

			returnValue.setBannerWidth(detailNode.optInt("Width"));

			JSONObject activityNode = tempNote.optJSONObject("activity");

			// The activity object is optional; without it, the web-view close location and head
			// flag stay unset.
			if (activityNode != null) {

				returnValue.setWebViewActivityCloseButtonLocation(activityNode

				.optString("CloseButtonLocation"));

				returnValue.setWebViewActivityHasHead(activityNode

				.optInt("IsHaveHead"));
			}

			return returnValue;

		} catch (Exception ex) {
			returnValue = null;
			throw new RequestException("Cannot parse Response", ex);
		} catch (Throwable t) {
			returnValue = null;
			throw new RequestException("Cannot read Response", t);
		}

	}

	/**
	 * Runs both network calls on the calling thread with one client. Returns null when the
	 * third-party body is empty, so parse returns null too.
	 */
	private AdResponse parseBannnerURLWithThirdParty(JSONObject tempNote,
			Context context) throws RequestException {

		AdResponse returnValue = null;

		// 读取第三仿ad backurl和回调数据

		try {

			JSONObject detailNode = tempNote.optJSONObject("Detail");

			String backURL = detailNode.optString("backurl");

			String method = detailNode.optString("method");

			// prms is required: if it is absent, the loop below fails and the call ends in
			// RequestException.
			JSONArray parampArray = detailNode.optJSONArray("prms");

			List<BasicNameValuePair> paramsList = new LinkedList<BasicNameValuePair>();

			for (int i = 0; i < parampArray.length(); i++) {

				JSONObject objitem = parampArray.getJSONObject(i);

				String pname = objitem.optString("pname");

				String pvalue = objitem.optString("pvalue");

				BasicNameValuePair listItem = new BasicNameValuePair(pname,
						pvalue);

				paramsList.add(listItem);

			}

			HttpUriRequest httpRequest = null;

			String url = detailNode.optString("url");

			// For get, parameters become a query string; for example, pname a with pvalue b c
			// gives url?a=b+c. For post, they are sent as a form body.
			if (method != null && method.equals("get")) {

				String paramStr = "";
				if (paramsList.size() > 0) {

					paramStr = "?" + URLEncodedUtils.format(paramsList, "utf-8");

				}

				httpRequest = new HttpGet(url + paramStr);

			} else if (method != null && method.equals("post")) {
				httpRequest = new HttpPost(url);

				((HttpPost) httpRequest)
						.setEntity(new UrlEncodedFormEntity(paramsList));

			}

			DefaultHttpClient httpclient = new DefaultHttpClient();
			// Both the socket read and the connection wait are limited to 10000 ms.
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
					10000);

			HttpResponse httpResponse = httpclient.execute(httpRequest);

			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					httpResponse.getEntity().getContent());

			ByteArrayOutputStream os = null;
			int nLen;
			byte[] b = new byte[1024];

			os = new ByteArrayOutputStream();
			// read returns -1 at the end of the stream, which ends the copy; the body is decoded
			// as UTF-8 whatever the response headers say.
			while ((nLen = bufferedInputStream.read(b)) > 0) {
				os.write(b, 0, nLen);
			}

			byte[] response = os.toByteArray();
			String data = new String(response, "utf-8");

			os.close();
			os = null;

			LogUtils.i(LogUtils.ADTAG, "third party response" + data);

			if (!TextUtils.isEmpty(data)) {

				// 开始回调

				HttpPost httpPost = new HttpPost(backURL);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();

				nvps.add(new BasicNameValuePair("ra", data));

				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

				// 这里放置标识

				// user agent
				HttpProtocolParams.setUserAgent(httpclient.getParams(),
						Util.getDefaultUserAgentString(context) + "||"
								+ Util.APP_KEY + "||" + locationID);

				// The user agent set above applies only to this callback, since the first request
				// has already run. It joins the default agent, APP_KEY and locationID with ||.
				HttpResponse httpResponseBack = httpclient.execute(httpPost);

				bufferedInputStream = new BufferedInputStream(httpResponseBack
						.getEntity().getContent());

				os = new ByteArrayOutputStream();
				while ((nLen = bufferedInputStream.read(b)) > 0) {
					os.write(b, 0, nLen);
				}

				response = os.toByteArray();
				data = new String(response, "utf-8");

				LogUtils.i(LogUtils.ADTAG, "third party response uploaded result"
						+ data);

				os.close();

				os = null;

				// The backurl reply goes straight to parseBannerURL without a second
				// ResponseAction check, so relays never nest.
				tempNote = new JSONObject(data);

				httpclient = null;

				// 然后的步骤和没有点击第三方的步骤一样。直接parse就可以了

				return parseBannerURL(tempNote, context);

			}

		} catch (Exception ex) {
			throw new RequestException("Cannot parse Response", ex);
		} catch (Throwable t) {
			throw new RequestException("Cannot read Response", t);
		}

		return returnValue;

	}

	/**
	 * No test data is provided; this always returns null.
	 */
	@Override
	AdResponse parseTestString() throws RequestException {
		return null;
	}

}
