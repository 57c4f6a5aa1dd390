package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the GCM client helper library's GCMBroadcastReceiver (gcm.jar, not on Maven
 * Central): hands each REGISTRATION and RECEIVE intent on to the app's GCM service,
 * &lt;package&gt;.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The service name is fixed here; the library takes it from an overridable
		// getGCMIntentServiceClassName.
		GCMBaseIntentService.runIntentInService(context, intent, context.getPackageName() + ".GCMIntentService");
	}
}
