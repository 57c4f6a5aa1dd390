package com.brivelin.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.brivelin.lib.R;

/**
 * Shows the page of {@link SettingsFragment#EXTRA_URL} under the title
 * {@link SettingsFragment#EXTRA_TITLE_NAME} (terms, privacy, help).
 */
public class SettingsWebViewActivity extends BaseAuthorizedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_webview);

		UiUtils.configureActionBarWithBackButton(getSupportActionBar(),
				getIntent().getStringExtra(SettingsFragment.EXTRA_TITLE_NAME));

		WebView webView = (WebView) findViewById(R.id.settings_webview);
		// Links inside the page stay in this screen
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(SettingsFragment.EXTRA_URL));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
