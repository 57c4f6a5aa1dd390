package com.brivelin.source.instagram;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Service;
import com.brivelin.model.User;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;

/**
 * Handles the backend reply to adding the Instagram service, stores the returned user and reports
 * the outcome to a weakly held delegate.
 */
public class AddInstagramResponseHandler extends BackendResponseHandler {
  
  // ========================= C O N S T R U C T O R ========================== //

  public AddInstagramResponseHandler(InstagramAuthenticationDelegate delegate) {
    // Keep a weak reference to this object, as the session delegate usually lives in the activity
    // and can change. We don't want to prevent it from being garbage collected.
    mDelegateRef = delegate != null ? new WeakReference<InstagramAuthenticationDelegate>(delegate)
                                    : null;
  }

  // ======================== P U B L I C   M E T H O D S ================ //

  @Override public void onSuccess(JsonElement response) {
    // The response body is expected to be a serialized User.
    User user = new Gson().fromJson(response, User.class);

    try {
      // An IllegalArgumentException from storing the user or refreshing sources is tracked and
      // routed to onFailure, so the delegate is still notified.
      BriveLinCentral.getInstance().setUser(user);
      BriveLinRestClient.refreshSources();


      // We will quit only after the user and the sources have been refreshed
      Utils.postAsync(new Runnable() {
        @Override
        public void run() {
          quit();
        }
      });
    } catch (IllegalArgumentException attemptedFromHell) {
      MixpanelProvider.getAndroid().trackNastyError("items_info_is_null",
          "User is " + user.toString() + "; attempted from " + new Throwable().getStackTrace()[0]);
      onFailure(attemptedFromHell);
    }
  }

  @Override
  public void onFailure(Throwable error) {
    quit();
  }

  // ===================== P R I V A T E   M E T H O D S  =========================== //

  private void quit() {
    // The delegate may be null at construction or collected since; either way no one is notified.
    if (mDelegateRef != null) {
      InstagramAuthenticationDelegate delegate = mDelegateRef.get();

      // Weak references can be garbage-collected at any time, basically
      if (delegate != null) {
        Service service = BriveLinCentral.getInstance().getService("instagram");
        // The result depends on the stored "instagram" service being present and valid, not on
        // which callback ran, so onFailure can still report success.
        if (service == null || !service.valid) {
          delegate.onFailure(R.string.action_fail);
        } else {
          delegate.onSuccess();
        }

      }
    }
  }

  // =============================== F I E L D S =================================== //

  /** Indirect reference to the {@link InstagramAuthenticationDelegate} to be notified of the
   * result. */
  private final WeakReference<InstagramAuthenticationDelegate> mDelegateRef;
}
