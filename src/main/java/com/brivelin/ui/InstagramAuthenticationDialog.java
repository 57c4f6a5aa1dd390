/*
 * Shows Instagram's OAuth authorize page in a web view inside a dialog and catches the redirect
 * that carries the authorization code. The code is handed to an InstagramConnector task, which
 * reports back through the delegate methods. onSuccess dismisses with RESULT_OK, and onFailure
 * shows an error and cancels with RESULT_CANCELED. The result goes to a receiver held weakly, so
 * it is dropped if the receiver is gone or was never set. A progress dialog follows page loads and
 * exists only between onStart and onStop; onStop also cancels any running task.
 */
package com.brivelin.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brivelin.BriveLinConfig;
import com.brivelin.lib.R;
import com.brivelin.source.instagram.InstagramAuthenticationDelegate;
import com.brivelin.source.instagram.InstagramConnector;
import com.brivelin.ui.widget.PFDialogProgress;

import java.lang.ref.WeakReference;

public class InstagramAuthenticationDialog extends SherlockDialogFragment implements InstagramAuthenticationDelegate {

	private static final String TAG = InstagramAuthenticationDialog.class.getSimpleName();

	/**
	 * Null until setResultReceiver is called; until then both dismiss and cancel report nothing.
	 */
	private WeakReference<InstagramAuthenticationDialogResultReceiver> resultReceiverRef;

	private WebView contentView;
	private PFDialogProgress mProgressDialog;

	/**
	 * Set only when a redirect with a code arrives, and cleared in onStop.
	 */
	private InstagramConnector retrieveTask = null;

	public void setResultReceiver(
			InstagramAuthenticationDialogResultReceiver resultReceiver) {
		resultReceiverRef = new WeakReference<InstagramAuthenticationDialogResultReceiver>(
				resultReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Created on each start; showProgressDialog and hideProgressDialog check for null, so
		// calls after onStop do nothing.
		mProgressDialog = PFDialogProgress.create(getActivity(),
				getString(R.string.loading));
	}

	@Override
	public void onStop() {
		// Assumes onStart has run, since mProgressDialog is dereferenced without a null check.
		mProgressDialog.dismiss();
		mProgressDialog = null;

		if (retrieveTask != null) {
			retrieveTask.cancel(true);
			retrieveTask = null;
		}

		super.onStop();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		FrameLayout rootView = (FrameLayout) inflater.inflate(
				R.layout.content_frame, null, false);

		if (rootView != null) {
			// Window features must be requested before the dialog content is set, which is why
			// this happens while the view is still being built.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			contentView = new WebView(getActivity());
			contentView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			contentView.setVerticalScrollBarEnabled(false);
			contentView.setHorizontalScrollBarEnabled(false);
			contentView.setWebViewClient(new WebViewCallbackInterceptor());

			WebSettings webSettings = contentView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// Stops the web view from offering to store the typed password.
			webSettings.setSavePassword(false);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);

			// Page loading starts here; the redirect it ends with is caught by
			// WebViewCallbackInterceptor.
			contentView.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=http://www.sample-host.example/&response_type=code&display=touch");

			rootView.addView(contentView);

			CookieSyncManager.createInstance(getActivity()
					.getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			// Clears every cookie in the app's WebView cookie store.
			cookieManager.removeAllCookie();

		}

		return rootView;
	}

	@Override
	public void showProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
	}

	@Override
	public void hideProgressDialog() {
		// Hidden rather than dismissed so the same dialog can be shown again when the next page
		// starts.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.hide();
		}
	}

	/**
	 * Every dismiss reports RESULT_OK; the cancel path calls super.dismiss directly so that it
	 * does not pass through here.
	 */
	@Override
	public void dismiss() {
		if (resultReceiverRef != null) {
			InstagramAuthenticationDialogResultReceiver receiver = resultReceiverRef.get();
			if (receiver != null) {
				receiver.sentAuthResult(Activity.RESULT_OK);
			}
		}

		super.dismiss();
	}

	@Override
	public void onCancel() {
		cancel();
	}
	
	private void cancel() {
		if (resultReceiverRef != null) {
			InstagramAuthenticationDialogResultReceiver receiver = resultReceiverRef.get();
			if (receiver != null) {
				receiver.sentAuthResult(Activity.RESULT_CANCELED);
			}
		}

		super.dismiss();
	}

	@Override
	public void onFailure(int resourceMessage) {
		onFailure(getString(resourceMessage));
	}

	/**
	 * isAdded guards getActivity and getString, which need an attached fragment; cancel runs
	 * either way, so the receiver always gets RESULT_CANCELED.
	 */
	public void onFailure(String message) {
		if (isAdded()) {
			UiUtils.presentDialog(
					getActivity(),
					getString(R.string.login_alert_title_error),
					message,
					R.string.login_alert_continue);
		}
		cancel();
	}

	@Override
	public void onSuccess() {
		dismiss();
	}

	public interface InstagramAuthenticationDialogResultReceiver {
		public void sentAuthResult(int resultCode);
	}

	private class WebViewCallbackInterceptor extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True stops the web view from loading the redirect itself; any other URL returns
			// false and loads normally.
			boolean result = true;

			if (url.startsWith("http://www.sample-host.example/")) {
				if (BriveLinConfig.BACKEND.isVerboseLogging()) {
					// The url carries the authorization code, so it is not logged
					Log.d(TAG, "Received redirect url");
				}

				// A redirect whose query is code=abc yields abc and starts the exchange; a
				// redirect without a code gives null and cancels.
				String request_token = Uri.parse(url).getQueryParameter("code"); // This will be our code

				if (!TextUtils.isEmpty(request_token)) {
					retrieveTask = new InstagramConnector(InstagramAuthenticationDialog.this);
					retrieveTask.execute(request_token);
				} else {
					cancel();
				}
			} else {
				result = false;
			}

			return result;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			hideProgressDialog();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			showProgressDialog();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// Any page load error ends the flow, using the web view's description as the message
			// shown to the user.
			onFailure(description);
		}
	}
}
