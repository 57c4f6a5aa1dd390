package com.brivelin.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivelin.lib.R;

/**
 * Shows the web page the backend names when it answers that the user's account is in an invalid
 * state. Started from the application context with the page's address in "extra_url".
 */
public class AlertWebViewActivity extends SherlockActivity {

	private static final String EXTRA_URL = "extra_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_webview);

		WebView webView = (WebView) findViewById(R.id.alert_webview);
		// Links on the page stay inside this screen instead of opening a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
