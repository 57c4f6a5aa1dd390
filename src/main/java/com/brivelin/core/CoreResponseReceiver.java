/*
 * Base for handlers of core operation results. onStart shows a loading dialog. Later, onSuccess or
 * onFailure moves onto the activity's UI thread, runs the subclass hook, then hides that dialog.
 * The activity is held only weakly; once it is gone, results are dropped without running either
 * hook or hiding the dialog.
 */
package com.brivelin.core;

import android.app.Activity;

import com.brivelin.lib.R;
import com.brivelin.ui.widget.PFDialogProgress;

import java.lang.ref.WeakReference;

public abstract class CoreResponseReceiver {

    /**
     * Held weakly so that a pending operation does not keep the activity alive.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set by onStart and cleared after a result is handled; it stays null if onStart was never
     * called or found no activity, and the null checks then skip hiding.
     */
    private PFDialogProgress dLoadProgress;

    public abstract void onSuccessExtensionOnGuiThread(BriveLinCore.CoreResult result);

    public abstract void onFailureExtensionOnGuiThread(Throwable e);

    public CoreResponseReceiver(Activity activity) {
        super();
        activityRef = new WeakReference<>(activity);
    }

    public void onStart() {
        Activity a = activityRef.get();
        if (a != null) {
            dLoadProgress = PFDialogProgress.show(a, null, a.getString(R.string.loading), true, false);
        }
    }

    public final void onSuccess(final BriveLinCore.CoreResult result) {
        Activity a = activityRef.get();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The hook runs before the dialog is hidden, so the loading indicator stays up
                    // while the result message is built.
                    onSuccessExtensionOnGuiThread(result);
                    if (dLoadProgress != null) {
                        dLoadProgress.hide();
                        dLoadProgress = null;
                    }
                }
            });
        }
    }

    public final void onFailure(final Throwable e) {
        Activity a = activityRef.get();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFailureExtensionOnGuiThread(e);
                    if (dLoadProgress != null) {
                        dLoadProgress.hide();
                        dLoadProgress = null;
                    }
                }
            });
        }
    }
    
    /**
     * Returns null once the activity has been collected; the UI-thread hooks are only dispatched
     * when the activity was present.
     */
    public final Activity getActivity() {
        return activityRef.get();
    }
    
}
