/*
 * Shows one pop ad as HTML in a WebView, sized from intent extras or filling the screen when width
 * is -1, with a close image pinned to the WebView's top-right corner. Navigation inside the page
 * is intercepted: apk: links start a download through PullNotificationService, and other links go
 * through doOpenUrl, which throttles repeated taps and opens a video viewer, SMADPage or nothing.
 * The activity reports its state to the PopAd that launched it through broadcasts that carry
 * objectid set to pvid. It logs shown and clicked events on background threads. A clickad
 * broadcast for the same pvid calls a script function in the page.
 */
package com.jalbedor.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalbedor.adsdk.banner.SMADPage;
import com.jalbedor.adsdk.notification.PullNotificationService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PopADActivity extends Activity {
	private WebView webView;
	private ImageView imgClose;
	/**
	 * Time of the last doOpenUrl call in milliseconds; the starting value of 0 lets the first call
	 * through.
	 */
	private long lastOpenUrlTime = 0;
	/**
	 * Minimum gap in milliseconds between two opens; doOpenUrl compares against it.
	 */
	private long openUrlInterval = 1000;

	/**
	 * Bridge exposed to page script as SNMIInterface; dismissPop finishes the activity without
	 * sending popadclosed.
	 */
	class JSInterface {
		public static final String INTERFACE_JS_OBJECT = "SNMIInterface";

		@JavascriptInterface
		public void dismissPop() {
			PopADActivity.this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The defaults of 300 apply only when an extra is absent; PopAd sends -1 for both in
		// full-screen mode.
		int width = intent.getIntExtra("width", 300);
		int height = intent.getIntExtra("height", 300);

		// page is the HTML loaded at the end of onCreate; pvid tags every broadcast and log entry
		// this activity sends.
		page = intent.getStringExtra("page");

		pvid = intent.getStringExtra("objectid");

		RelativeLayout layout = new RelativeLayout(PopADActivity.this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER);
		layout.setId(100000000);

		webView = new WebView(this);
		imgClose = new ImageView(this);

		webView.setId(100000);

		RelativeLayout.LayoutParams webviewParams = null;

		// A width of -1 selects full screen: the WebView fills the layout and the close image is
		// hidden, so closing relies on back or page script.
		if (width == -1) {
			webviewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			this.setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			imgClose.setVisibility(View.GONE);
		} else {
			// In sized mode, a black backdrop at alpha 180 of 255 dims whatever lies behind the
			// centered WebView.
			layout.setBackgroundColor(Color.BLACK);
			layout.getBackground().setAlpha(180);

			// Width and height arrive in dip and are converted to raw pixels through
			// Util.getRawSize; the 30 dip top margin below is converted the same way.
			webviewParams = new RelativeLayout.LayoutParams(
					(int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP,
							width),
					(int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP,
							height));
			this.setTheme(android.R.style.Theme_Dialog);
			this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			// 距离上面
			webviewParams.topMargin = (int) Util.getRawSize(this,
					TypedValue.COMPLEX_UNIT_DIP, 30);
		}

		webView.setLayoutParams(webviewParams);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// With multiple windows enabled, target=_blank links and window.open reach onCreateWindow
		// below instead of loading in place.
		webSettings.setSupportMultipleWindows(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent_broad = new Intent();
				intent_broad.setAction("popadclicked");
				PopADActivity.this.sendBroadcast(intent_broad);

				// apk: URLs go whole to PullNotificationService as a task_download request and
				// bypass the doOpenUrl throttle.
				if (url.startsWith("apk:")) {
					Intent downloadIntent = new Intent(view.getContext()
							.getApplicationContext(),
							PullNotificationService.class);
					downloadIntent.setAction("task_download");
					downloadIntent.putExtra("download_url", url);
					view.getContext().getApplicationContext()
							.startService(downloadIntent);
				} else

					doOpenUrl(url);

				return true;

			}

			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				LogUtils.i(LogUtils.ADTAG,
						"BannerAdView load fail url " + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				WebView newWebView = new WebView(view.getContext());

				newWebView.setWebViewClient(new WebViewClient() {

					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);

						doOpenUrl(url);
					}
				});
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);

				resultMsg.sendToTarget();
				return true;
			}
		});

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.addJavascriptInterface(new JSInterface(),
				JSInterface.INTERFACE_JS_OBJECT);

		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				(int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 30),
				(int) Util.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 30));

		// The close image is aligned to the WebView's right edge, then pushed 15 dip outward by
		// the negative right margin and 15 dip down, so it straddles the corner.
		closeParams.rightMargin = (int) Util.getRawSize(this,
				TypedValue.COMPLEX_UNIT_DIP, -15);
		closeParams.topMargin = (int) Util.getRawSize(this,
				TypedValue.COMPLEX_UNIT_DIP, 15);
		closeParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());
		imgClose.setLayoutParams(closeParams);
		imgClose.setScaleType(ImageView.ScaleType.FIT_XY);
		imgClose.setImageBitmap(ResUtils
				.stringtoBitmap(ResUtils.popADCloseString));
		imgClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PopADActivity.this.sendBroadCast("popadclosed");
				PopADActivity.this.finish();

			}
		});

		webView.loadData(page, "text/html;charset=utf-8", null);
		layout.addView(webView);
		layout.addView(imgClose);
		setContentView(layout);

		// log

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();

					params.add(new BasicNameValuePair("action", "popad-shown"));

					params.add(new BasicNameValuePair("pvid", pvid));
					LogUtils.sendLogWithoutDeviceInfo(PopADActivity.this,
							params);

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});
		// The shown event is sent on its own thread so onCreate does not wait on LogUtils;
		// failures are only printed.
		t.start();
	}

	private ADBroad popADBroad = new ADBroad() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("addetailclosedforpopad".equals(action)) {

				PopADActivity.this.sendBroadCast("addetailclosedforpopad");
				PopADActivity.this.finish();
			}
		}
	};

	private String page = "";
	private String pvid = "";

	/**
	 * Opens a tapped URL at most once per openUrlInterval. lastOpenUrlTime is updated even when a
	 * call is dropped, so a burst stays suppressed: with calls at 1000, 1500 and 2200 ms, only the
	 * first passes, because the gaps of 500 and 700 are both under 1000. Only http and https URLs
	 * lead anywhere; other schemes do nothing.
	 */
	private void doOpenUrl(String url) {

		long currentTime = System.currentTimeMillis();

		LogUtils.i(LogUtils.ADTAG, "currentTime " + currentTime
				+ " lastOpenUrlTime " + lastOpenUrlTime);

		if (currentTime - lastOpenUrlTime < openUrlInterval) {

			LogUtils.i(LogUtils.ADTAG, "interval too small ,not show");
			lastOpenUrlTime = currentTime;
			return;
		}

		lastOpenUrlTime = currentTime;

		Intent i = null;

		// 调用浏览器， 或者 InApp Web
		if (url.startsWith("http://") || url.startsWith("https://")) {

			// Links ending in .mp4 go to an external viewer as video/mp4 without logging a click;
			// all other web links open in SMADPage.
			if (url.endsWith(".mp4")) {

				Intent intent = new Intent(Intent.ACTION_VIEW);

				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, "video/mp4");
				startActivity(intent);
			} else {
				// in app广告
				// 跳转到应用内wap页uri
				i = new Intent(this, SMADPage.class);

				// 指定WAP页开始加载的URL，并用于展示广告明细的WAP页面
				i.putExtra("pvid", pvid);
				i.putExtra("has_head", 1);
				i.putExtra("REDIRECT_URI", url);
				i.putExtra("location_id_key", "demo - test");
				i.putExtra("from", "pop");

				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();

							params.add(new BasicNameValuePair("action",
									"popad-clicked"));

							params.add(new BasicNameValuePair("pvid", pvid));

							LogUtils.sendLogWithoutDeviceInfo(
									PopADActivity.this, params);

						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				});
				t.start();

				// Started for a result so that onActivityResult can report when the detail page
				// closes and decide whether this pop closes too.
				startActivityForResult(i, 0);
			}

		} else if (url.startsWith("http://") || url.startsWith("https://")) {

			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);

		} else if (url.startsWith("apk:")) {

		}

	}

	/**
	 * The clickad receiver is tied to window attachment and removed in onDetachedFromWindow. The
	 * two calls must stay paired, or unregisterReceiver throws.
	 */
	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("clickad");
		registerReceiver(bannerBroad, intentFilter);

	}

	@Override
	public void onDetachedFromWindow() {

		super.onDetachedFromWindow();

		unregisterReceiver(bannerBroad);
	}

	private ClickInvokeBroad bannerBroad = new ClickInvokeBroad() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only a clickad broadcast whose adobjectid equals this pop's pvid reaches the page,
			// through its _OnSmClick script function.
			if (intent.hasExtra("adobjectid")) {

				if (intent.getStringExtra("adobjectid").equals(pvid))
					PopADActivity.this.webView
							.loadUrl("javascript:_OnSmClick()");

			}
		}
	};

	/**
	 * Every broadcast carries objectid set to pvid, so receivers can tell which pop sent it.
	 */
	private void sendBroadCast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);

		intent.putExtra("objectid", pvid);

		PopADActivity.this.sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// Back is reported as popadclosed, and then the default handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendBroadCast("popadclosed");
		}

		return super.onKeyDown(keyCode, msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		// Any return from the detail page sends both broadcasts, whatever the result. Only
		// RESULT_OK also closes the pop; otherwise it stays on screen.
		sendBroadCast("addetailclosedforbanner");
		sendBroadCast("popadclosed");

		switch (resultCode) {

		case RESULT_OK:

			finish();

			break;

		}
	}

}
