package com.brivelin.source.instagram;

import com.brivelin.ui.ProgressDialogEnabled;

/**
 * The delegate that should be implemented so the activity
 * knows how the Instagram authentication ended and can do whatever we
 * need to do.
 */
public interface InstagramAuthenticationDelegate extends ProgressDialogEnabled {

  /**
   * Called if the Instagram account has been connected.
   */
  public void onSuccess();

  /**
   * Called if the authentication has been cancelled.
   */
  public void onCancel();

  /**
   * Called whenever the authentication fails.
   * @param resId the resource id for the alert text.
   */
  public void onFailure(int resId);
}
