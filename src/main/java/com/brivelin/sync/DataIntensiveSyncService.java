/*
 * Base for sync services that need the network: work is allowed only while network usage is
 * permitted. While a service runs, connectivity changes are watched. The receiver is registered on
 * the application context in doPreHandleWork and removed in onDestroy. On any connectivity
 * broadcast received while network use is not allowed, it sends a no-network service-failure
 * status broadcast.
 */
package com.brivelin.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.utils.Broadcasts;

public abstract class DataIntensiveSyncService extends SyncService {

  private static final String TAG = DataIntensiveSyncService.class.getSimpleName();
  /**
   * Kept as an instance field so that unregisterReceiver gets the same object that was registered.
   */
  private BroadcastReceiver coonectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        if (!BriveLinCentral.isNetworkUsageAllowed()) {
          Broadcasts.SyncStatusChangeBroadcasts.send(getApplicationContext(), "com.brivelin.android.SERVICE_FAILED_WITH_NO_NETWORK");
        }
      }
    }
  };

  public DataIntensiveSyncService(String name) {
    super(name);
  }

  @Override
  protected void doPreHandleWork() {
    // The superclass preparation runs before the listener is added.
    super.doPreHandleWork();
    addConnectivityListener();
  }

  private void addConnectivityListener() {
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    BriveLinApplication.getInstance().registerReceiver(coonectivityReceiver, filter);
  }

  private void removeConnectivityListener() {
    try {
      // Unregistering a receiver that was never registered throws IllegalArgumentException, for
      // example when onDestroy runs without doPreHandleWork having been called.
      BriveLinApplication.getInstance().unregisterReceiver(coonectivityReceiver);
    } catch (IllegalArgumentException e) {
      //ignore, the receiver may not have been registered
    }
  }

  /**
   * A data intensive sync service is allowed to work only if network usage is allowed
   *
   * @return Whether it is allowed to work
   */
  @Override
  protected boolean isAllowedToWork() {
    return BriveLinCentral.isNetworkUsageAllowed();
  }


  @Override
  public void onDestroy() {
    // The receiver is removed before the superclass teardown.
    removeConnectivityListener();
    super.onDestroy();
  }
}
