/*
 * Dialog that asks the backend to send a password-reset email. The Reset button checks the typed
 * address: empty or badly formed input shows an inline warning, and a valid one shows a progress
 * dialog and sends the request. The keyboard is hidden in every case. One shared response handler
 * closes the progress dialog and reports the result. It checks for a detached fragment before
 * using the activity, and it closes this dialog only on success.
 */
package com.brivelin.ui.welcome;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.gson.JsonElement;
import com.brivelin.lib.R;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.ui.UiUtils;
import com.brivelin.ui.widget.PFButton;
import com.brivelin.ui.widget.PFDialogProgress;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class ForgotPasswordDialogFragment extends SherlockDialogFragment {
	/**
	 * Set only when a request is sent; both handler callbacks dismiss it if present.
	 */
	private PFDialogProgress dLoadProgress = null;

	private EditText mEmailText;

	private PFTextView warningBox;

	static ForgotPasswordDialogFragment newInstance() {
		ForgotPasswordDialogFragment f = new ForgotPasswordDialogFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
							 Bundle savedInstanceState) {

        // Inflated without a parent; the field lookups below happen before the view is returned,
        // and the click listeners read those fields only when a click arrives.
        View mRootView = inflater.inflate(R.layout.dialogfragment_resetpassword, null);

		PFButton mCancelButton = (PFButton) mRootView.findViewById(R.id.reset_button_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MixpanelProvider.getAndroid(getActivity()).trackEvent("login_forgotpassowrd_cancel_click");
				hideKeyboard();
				dismiss();
			}
		});

		PFButton mSaveButton = (PFButton) mRootView.findViewById(R.id.reset_button_reset);
		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MixpanelProvider.getAndroid(getActivity()).trackEvent("login_forgotpassowrd_reset_click");

				// Trimming makes whitespace-only input count as empty, but the format check and
				// the request both receive the untrimmed text.
				if (mEmailText.getText().toString().trim().length() == 0) {
					warningBox.setText(R.string.ui_email_empty);
					warningBox.setVisibility(View.VISIBLE);
				} else
				if (!Utils.checkEmail(mEmailText.getText().toString())) {
					warningBox.setText(R.string.ui_email_wrong);
					warningBox.setVisibility(View.VISIBLE);
				} else
				{
					dLoadProgress = PFDialogProgress.show(getSherlockActivity(), null, getString(R.string.loading), true, false);
					BriveLinRestClient.resetPassword(mEmailText.getText().toString(), oResetRestResponse);
					// The warning is cleared only once a request is actually sent.
					warningBox.setVisibility(View.GONE);
				}
				hideKeyboard();
			}
		});

		mEmailText = (EditText) mRootView.findViewById(R.id.resetpassword_email_edittext);
		warningBox = (PFTextView) mRootView.findViewById(R.id.wrongEmailWarningBox);

		return mRootView;
	}

	/**
	 * One handler instance serves every reset request made from this dialog.
	 */
	private BackendResponseHandler oResetRestResponse = new BackendResponseHandler() {

		@Override
		public void onSuccess(JsonElement oResponse) {
			if (dLoadProgress != null) {
				dLoadProgress.dismiss();
			}
			
			// A null activity means the fragment is detached, so there is nothing left to show a
			// result in.
			if (getSherlockActivity() == null) {
				return;
			}
			getSherlockActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Checked again because the fragment can detach between posting this Runnable
					// and running it.
					if (getSherlockActivity() == null) {
						return;
					}
					UiUtils.presentDialog(getSherlockActivity(), R.string.resetpassword_reset,
							R.string.resetpassword_email_sent, R.string.login_alert_continue);
					
					MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("login_forgotpassword_reset_success");
					// Closes only on success; after a failure the dialog stays open so the user
					// can retry.
					dismiss();
				}
			});
		}

		@Override
		public void onFailure(Throwable e) {

			MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent("login_forgotpassword_reset_fail");
			
			if (dLoadProgress != null) {
				dLoadProgress.dismiss();
			}
			if (getSherlockActivity() == null) {
				return;
			}
			// An unknown-entity error gets its own unknown-email message, and every other error
			// gets the generic one.
			if (e instanceof BackendResponseHandler.UnkwonEntityException) {
				UiUtils.presentDialog(getSherlockActivity(), R.string.login_alert_title_error,
						R.string.forgot_password_unknown_email, R.string.login_alert_continue);
			} else {
				UiUtils.presentDialog(getSherlockActivity(), R.string.login_alert_title_error,
						R.string.operation_unexpected_error, R.string.login_alert_continue);

			}
		}
	};	

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the email field's window token, so this needs the view from onCreateView to exist.
		imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
	}
}
