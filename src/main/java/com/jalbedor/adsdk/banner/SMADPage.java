/*
 * Shows one URL in a WebView that fills the screen, optionally under a Close button, and reads
 * every setting from its start intent. The Close button and the back key both lead to close, which
 * sets RESULT_OK and finishes. When the page was opened with from "pop", close also broadcasts
 * addetailclosedforpopad with the pvid, so the pop ad that opened it can react; other origins,
 * such as "push", only finish.
 */
package com.jalbedor.adsdk.banner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 应用内广告详情页
 */
public class SMADPage extends Activity {

	private String pvid;
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Either extra may be absent. Both are used only by close, to decide on and fill the
		// broadcast.
		pvid = intent.getStringExtra("pvid");
		from = intent.getStringExtra("from");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// 头部关闭按钮
		if (intent.getIntExtra("has_head", 0) == 1) {
			// A missing has_head extra reads as 0, so by default there is no header.
			Button btnClose = new Button(this);
			btnClose.setText("Close");
			btnClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					close();
				}
			});
			layout.addView(btnClose);
		}

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开
		webView.setWebViewClient(new WebViewClient());
		// In the vertical layout, MATCH_PARENT lets the page fill whatever space the optional
		// button leaves.
		layout.addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		webView.loadUrl(intent.getStringExtra("REDIRECT_URI"));
		setContentView(layout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// Back never steps through the WebView's history; it always closes the page and consumes
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}

	private void close() {
		// The comparison is written this way round so that a null from stays false. The broadcast
		// carries the pvid as objectid.
		if ("pop".equals(from)) {
			Intent intent = new Intent("addetailclosedforpopad");
			intent.putExtra("objectid", pvid);
			sendBroadcast(intent);
		}
		// The result is set before finish so that the activity that started this page receives
		// RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
