/*
 * Fetches a pop ad of the chosen type and launches PopADActivity to show it, relaying that
 * activity's broadcasts to a PopADListener. showPopAD checks the network, takes the ad from
 * Ad.getPopAd and rejects empty or NULL pages. It then re-registers popADBroad, logs the
 * invocation on a thread and starts the activity. Listener calls are posted through a Handler
 * created on the calling thread, so that thread needs a Looper, and the callbacks run after
 * showPopAD returns. The receiver unregisters itself when popadclosed arrives.
 */
package com.jalbedor.adsdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PopAd {

	/**
	 * True while popADBroad is registered with m_context.
	 */
	public boolean isRegistered = false;

	/**
	 * 弹出广告类型枚举 内定有两种类型
	 */
	public static enum PopAdType {

		FitSize, // 适应尺寸的广告

		FullScreen// 全屏广告
	}

	PopAdType m_adType;

	/**
	 * 全局上下文
	 */
	final Context m_context;
	/**
	 * 广告监听器
	 */
	PopADListener m_adListener;

	/**
	 * Unregisters popADBroad. The exception from unregistering a receiver that is not registered
	 * is swallowed, so repeated calls are harmless.
	 */
	public void destory() {
		try {
			m_context.unregisterReceiver(popADBroad);
			isRegistered = false;
		} catch (Exception e) {

		}

	}

	private ADBroad popADBroad = new ADBroad() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				String action = intent.getAction();

				if ("addetailclosedforpopad".equals(action)) {

					new Handler().post(new Runnable() {
						public void run() {
							if (m_adListener != null)
								m_adListener.adpageClosed();
						}
					});

				} else if ("popadclicked".equals(action)) {
					new Handler().post(new Runnable() {
						public void run() {
							if (m_adListener != null)
								m_adListener.popADClicked();
						}
					});
				} else if ("popadclosed".equals(action)) {
					// The receiver is removed before popADClosed is posted, so later broadcasts
					// from the same pop are not delivered.
					PopAd.this.destory();

					new Handler().post(new Runnable() {
						public void run() {
							if (m_adListener != null)
								m_adListener.popADClosed();
						}
					});
				}

			} catch (Exception e) {

			}
		}
	};

	/**
	 * @param context
	 *            目标上下文。 Activity示例。 用于用户交互和Android 调用接口
	 */

	public PopAd(Context context, PopAdType adType, PopADListener adListener) {
		m_context = context;
		m_adListener = adListener;
		m_adType = adType;
	}

	/**
	 * Builds a PopAdObject from JSON, reading each key in its own try, so a missing key leaves
	 * only that field at its default. If the text is not valid JSON, parent is null and every read
	 * fails, which gives an object with null strings and 0 sizes. adType is never set here.
	 */
	public static PopAdObject parsePopAd(String response) {

		PopAdObject objReturn = new PopAdObject();
		JSONObject parent;
		try {
			parent = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			parent = null;
		}

		try {
			objReturn.page = parent.getString("page");
		} catch (Exception exp) {
		}

		try {
			objReturn.pvid = parent.getString("pvid");

		} catch (Exception exp) {
		}

		try {
			objReturn.width = parent.getInt("width");
		} catch (Exception exp) {

		}

		try {

			objReturn.height = parent.getInt("height");

		} catch (Exception exp) {

		}

		try {
			objReturn.picSrcOriginal = parent.getString("src");

		} catch (Exception exp) {

		}

		return objReturn;
	}

	public String showPopAD() {
		PopAdObject popAdObject = null;
		try {
			if (!Util.isNetworkAvailable(m_context)) {
				new Handler().post(new Runnable() {
					public void run() {
						if (m_adListener != null)
							m_adListener.networkNotAvailable();
					}
				});

				return "";
			} else {
				popAdObject = Ad.getPopAd(m_context, m_adType);
				if (popAdObject != null
						&& !TextUtils.isEmpty(popAdObject.page)) {

					try {
						// A page whose trimmed text is NULL, in any letter case, counts as no ad.
						if (TextUtils.isEmpty(popAdObject.page)
								|| popAdObject.page.trim().equalsIgnoreCase(
										"NULL")) {
							new Handler().post(new Runnable() {
								public void run() {
									if (m_adListener != null)
										m_adListener.noAdFound();

								}
							});

							return "";
						}

					} catch (Exception exp) {
						new Handler().post(new Runnable() {
							public void run() {
								if (m_adListener != null)
									m_adListener.noAdFound();

							}
						});
					}

					// 然后调用activity 去显示这个窗口
					Intent popADIntent = new Intent(m_context, PopADActivity.class);

					popADIntent.putExtra("objectid", popAdObject.pvid);

					// FitSize forwards the ad's own width and height; FullScreen sends -1 for
					// both, which PopADActivity reads as full screen.
					if (m_adType.equals(PopAdType.FitSize)) {

						popADIntent.putExtra("page", popAdObject.page);
						popADIntent.putExtra("width", popAdObject.width);
						popADIntent.putExtra("height", popAdObject.height);
					} else {

						popADIntent.putExtra("page", popAdObject.page);
						popADIntent.putExtra("width", -1);
						popADIntent.putExtra("height", -1);
					}

					IntentFilter filter = new IntentFilter();
					filter.addAction("popadclosed");
					filter.addAction("popadclicked");
					filter.addAction("addetailclosedforpopad");

					// Removing any receiver left from an earlier show before registering keeps a
					// single registration.
					destory();

					if (!isRegistered) {
						m_context.registerReceiver(popADBroad, filter);
						isRegistered = true;
					}

					// log
					final String pvid = popAdObject.pvid;
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								List<NameValuePair> params = new ArrayList<NameValuePair>();

								params.add(new BasicNameValuePair("action",
										"popad-invoked"));

								params.add(new BasicNameValuePair("pvid", pvid));

								LogUtils.sendLogWithoutDeviceInfo(m_context,
										params);

							} catch (Exception e) {

								e.printStackTrace();
							}
						}
					});
					t.start();

					m_context.startActivity(popADIntent);

					Ad.clearPopAd(m_context, m_adType);

					return popAdObject.pvid;
				} else {
					new Handler().post(new Runnable() {
						public void run() {
							if (m_adListener != null)
								m_adListener.noAdFound();

						}
					});
				}
			}
		} catch (Exception exp) {
			// Unlike the other paths, this callback runs directly on the calling thread rather
			// than being posted.
			if (m_adListener != null)
				m_adListener.noAdFound();

			return popAdObject == null ? "" : popAdObject.pvid;
		}
		return "";
	}

}
