/*
 * Logs at verbose level which of SyncController's sync services are running each time an intent
 * arrives, or that none are. The list is checked against the application context and formatted by
 * Utils.
 */
package com.brivelin.sync;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.utils.Utils;

import java.util.Collection;

/**
 * Logs which of the sync services are still running.
 */
public class CheckSyncServicesService extends IntentService {

  private static final String TAG = CheckSyncServicesService.class.getSimpleName();

  public CheckSyncServicesService() {
    this(TAG);
  }

  public CheckSyncServicesService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Collection<Class<? extends Service>> runningServices = SyncController.getRunningServices(BriveLinApplication.getInstance().getApplicationContext(), SyncController.SYNC_SERVICES);
    String msg;
    if (runningServices.isEmpty()) {
      msg = "No services are running";
    } else {
      // The message gives the count first, for example "Running services (2): " followed by the
      // formatted list.
      msg = "Running services (" + runningServices.size() + "): " + Utils.formatRunningServices(runningServices);
    }
    Log.v(TAG, "Ping? " + msg);
  }

}
