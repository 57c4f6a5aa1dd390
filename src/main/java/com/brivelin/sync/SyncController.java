/*
 * Routes app and system broadcasts to the sync services. Each recognised action starts,
 * soft-starts or stops members of the scan, upload and download groups, or records that a sync has
 * completed. Starting goes through WakefulIntentService.sendWakefulWork and stopping through
 * Context.stopService, with running state looked up per class by Utils.isServiceRunning.
 * Refresh-type events first reset item sync states through DBManager and start services only from
 * its completion callback. A network-failure broadcast cancels uploads and registers a
 * connectivity receiver, guarded by the shared BriveLinCentral.flagRegisteredDisconnectedReceiver
 * flag; the next allowed connectivity change clears the flag, unregisters the receiver and
 * refreshes.
 */
package com.brivelin.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.core.BriveLinCore;
import com.brivelin.db.DBManager;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.User;
import com.brivelin.notification.BriveLinNotifications;
import com.brivelin.utils.Alarms;
import com.brivelin.utils.Broadcasts;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * This component will be notified of major events that should prompt us to start
 * the sync services.
 * </p>
 */
public class SyncController extends BroadcastReceiver
{
    public static final int SYNC_PAUSE_RC = 0xFF01;

    private static final String TAG = SyncController.class.getSimpleName();

    /**
     * Service groups are built with double-brace initialisation, so each set is an anonymous
     * HashSet subclass, and the serialVersionUID is there because HashSet is Serializable. The
     * scan group holds only ScanService and is the one onUpgraded cancels.
     */
    private static final Set<Class<? extends Service>> SCAN_SERVICES =
            new HashSet<Class<? extends Service>>() {
                private static final long serialVersionUID = 1L;
            {
                add(ScanService.class);
            }};

    /**
     * Upload group: it is cancelled on lost upload permission, on lost network permission and on
     * disconnection, and in the disconnection case downloads keep running.
     */
    private static final Set<Class<? extends Service>> UPLOAD_SERVICES =
            new HashSet<Class<? extends Service>>() {
                private static final long serialVersionUID = 1L;
            {
                add(MetadataUploadService.class);
                add(BinaryUploadService.class);
            }};

    /**
     * Download group: it is cancelled, together with the upload group, only when network
     * permission is lost.
     */
    private static final Set<Class<? extends Service>> DOWNLOAD_SERVICES =
            new HashSet<Class<? extends Service>>() {
                private static final long serialVersionUID = 1L;
            {
                add(DownloadService.class);
            }};

    /**
     * Union of the three groups, four classes in all. It must be declared after them because
     * static fields initialise in textual order, and addAll on a still-null set would throw. It is
     * used for logout, refresh and the public running check.
     */
    public static final Set<Class<? extends Service>> SYNC_SERVICES =
            new HashSet<Class<? extends Service>>() {
                private static final long serialVersionUID = 1L;
            {
                addAll(SCAN_SERVICES);
                addAll(UPLOAD_SERVICES);
                addAll(DOWNLOAD_SERVICES);
            }
    };
    
    /**
     * Time of the last completed DB sync check from SystemClock.elapsedRealtime, in milliseconds
     * since boot. It is static, so every instance in the process shares it, and it stays 0 until
     * the first checkSyncState callback runs.
     */
    private static long lastSyncedTime = 0l;

    /**
     * Broadcast receiver listening to connectivity events
     */
    private BroadcastReceiver coonectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Acts only when network usage is allowed. Otherwise the receiver stays registered and
            // the shared flag stays true, so later SERVICE_FAILED_WITH_NO_NETWORK broadcasts are
            // ignored until an allowed connectivity change arrives.
            if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                && BriveLinCentral.isNetworkUsageAllowed())
            {
                // The flag is cleared and the receiver removed before refreshing, so a later
                // failure can register the listener again instead of being dropped.
                BriveLinCentral.flagRegisteredDisconnectedReceiver = false;
                removeConnectivityListener();

                onReconnected(context);
            }
        }
    };


    public SyncController()
    {
        // Nothing here...
    }


    /**
     * Dispatcher of broadcasts received
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Each action maps to one handler. NEW_FULLY_SYNCED and HEADS_SYNCED both lead to
        // checkSyncState, and an action not listed is only logged as a warning.
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action))
            onBoot(context);
        else if (Intent.ACTION_POWER_CONNECTED.equals(action))
            onPowerConnected(context);
        else if ("com.brivelin.android.SIGNUP".equals(action))
            onSignup(context);
        else if ("com.brivelin.android.LOGIN".equals(action))
            onLogin(context);
        else if ("com.brivelin.android.APP_LAUNCHED_LOGGED_IN".equals(action))
            onAppLaunchedLoggedIn(context);
        else if ("com.brivelin.android.VERSION_UPGRADE".equals(action))
            onUpgraded(context);
        else if ("com.brivelin.android.LOGOUT".equals(action))
            onLogout(context);
        else if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
            onMediaMounted(context);
        else if ("com.brivelin.android.NEW_UNDISCOVERED".equals(action))
            onNewUndiscoveredItems(context);
        else if ("com.brivelin.android.CHECK_UNDISCOVERED".equals(action))
            onCheckUndiscoveredItems(context);
        else if ("com.brivelin.android.NEW_DISCOVERED".equals(action))
            onNewDiscoveredItems(context);
        else if ("com.brivelin.android.NEW_PARTIALLY_SYNCED".equals(action))
            onNewPartiallySynced(context);
        else if ("com.brivelin.android.NEW_FULLY_SYNCED".equals(action))
        	checkSyncState(context);
        else if ("com.brivelin.android.HEADS_SYNCED".equals(action))
            checkSyncState(context);
        else if ("com.brivelin.android.NEW_REMOTE_ITEMS".equals(action))
            onNewRemoteItems(context, action);
        else if ("com.brivelin.android.UPLOAD_INFO".equals(action))
            onUploadInfoBroadcasted(context, action, intent.getExtras());
        else if ("com.brivelin.android.REFRESH_BUTTON".equals(action))
            onRefreshButton(context);
        else if ("com.brivelin.android.GAINED_UPLOAD_PERMISSION".equals(action))
            onGainedUploadPermission(context);
        else if ("com.brivelin.android.LOST_UPLOAD_PERMISSION".equals(action))
            onLostUploadPermission(context);
        else if ("com.brivelin.android.GAINED_NETWORK_PERMISSION".equals(action))
            onGainedNetworkPermission(context);
        else if ("com.brivelin.android.SYNCHRONIZATION_PAUSE".equals(action))
            {
                // Pause or resume is applied only when a backend token is present and the user id
                // in the intent matches the logged-in user. A missing id extra reads as 0, so it
                // matches only a user whose id is 0.
                if (!BriveLinCentral.isEmptyToken()) {
                    User user = BriveLinCentral.getData().user;
                    long userID = intent.getLongExtra("com.brivelin.android.INTENT_EXTRA_USERID", 0);
                    if (userID == user.userId) {
                        boolean isSyncResumed = intent.getBooleanExtra("com.brivelin.android.INTENT_EXTRA_CONTENT", false);
                        // The boolean extra is true for resume. It picks which analytics event is
                        // tracked and is then stored as the gallery-sync flag, which
                        // UploadService.isAllowedToWork checks before each upload run.
                        if (isSyncResumed)
                            MixpanelProvider.getAndroid().trackEvent("settings_resume_sync_gallery_click", "settings_pause_resume_sync_gallery_clicked_from", TAG);
                        else
                            MixpanelProvider.getAndroid().trackEvent("settings_pause_sync_gallery_click", "settings_pause_resume_sync_gallery_clicked_from", TAG);
                        BriveLinCentral.setGallerySync(isSyncResumed);
                        // The progress notification is redrawn for the same user from the cached
                        // sync ratio, not from a fresh DB count.
                        float progress = DBManager.getInstance().getSyncRatioFromCache();
                        BriveLinNotifications.showSyncProgressNotification(BriveLinApplication.getInstance().getApplicationContext(), progress, user);
                    }
                }
            }
        else if ("com.brivelin.android.LOST_NETWORK_PERMISSION".equals(action))
            onLostNetworkPermission(context);
        else if ("com.brivelin.android.STORAGE_FULL".equals(action))
        {
            // Ignored
        }
        else if ("com.brivelin.android.SERVICE_FAILED_WITH_NO_NETWORK".equals(action))
        {
            // The shared flag makes this branch run once per outage. The first failure cancels
            // uploads and registers the connectivity listener, and repeats are dropped until the
            // listener clears the flag. Setting the flag before registering stops a second
            // broadcast from registering the receiver twice.
            if (!BriveLinCentral.flagRegisteredDisconnectedReceiver) {
                BriveLinCentral.flagRegisteredDisconnectedReceiver = true;
                
                onDisconnected(context);
                addConnectivityListener();
            }
        }
        else if ("com.brivelin.android.SYNCHRONIZATION_PAUSE".equals(action))
        {
        	Serializable pause = intent.getSerializableExtra("com.brivelin.android.INTENT_EXTRA_CONTENT");
        	
        	if (pause != null && pause instanceof Boolean) {
        		turnSynchronization(!(boolean)pause);
        	}
        }
        else
            Log.w(TAG, "Broadcast " + action + " received: we don't know what to do with it");
    }


    /***** Main event handlers *****/
    
    /**
     * Add the {@link BroadcastReceiver} which
     * will execute the synchronization activation-actions
     */
    private void addConnectivityListener()
    {
        // Registered on the application object rather than the incoming context, so it stays
        // registered after this onReceive returns, until removeConnectivityListener runs.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        BriveLinApplication.getInstance().registerReceiver(coonectivityReceiver, filter);
    }

    /**
     * Remove the {@link BroadcastReceiver} which
     * executes the synchronization activation-actions
     */
    private void removeConnectivityListener()
    {
        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is ignored, so removal can be called without tracking
            // registration here.
            BriveLinApplication.getInstance().unregisterReceiver(coonectivityReceiver);
        }
        catch (IllegalArgumentException e) {} //  NOP
    }

	/**
     * Intentionally does nothing.
     */
    private void turnSynchronization(boolean synch) {
	}

	
	
	/**
     * Asks the DB to check its sync state; once done, records the sync time and announces the completed sync
     */
    private void checkSyncState(final Context context) {
    	// The time is taken when the check is requested, not when its callback runs, so
    	// lastSyncedTime can predate the moment SYNC_COMPLETED is sent.
    	final long syncTime = SystemClock.elapsedRealtime();
    	DBManager.getInstance().checkDBSyncState(new Runnable() {

    		@Override
    		public void run() {
    			// Runs only as DBManager's completion callback. The field is stored before
    			// SYNC_COMPLETED goes out, so receivers of that broadcast can read the new value
    			// through getLastSyncedTime.
    			SyncController.lastSyncedTime = syncTime;
    			Log.d(TAG, "Synchronization process is completely done for a current number of discovered items in the DB");
    			
    			Broadcasts.SyncStatusChangeBroadcasts.send(context, "com.brivelin.android.SYNC_COMPLETED");
    		}
    	});
    }

    /**
     * Returns the list of the currently running sync-related services
     * depending on the given class type
     */
    public static Collection<Class<? extends Service>> getRunningServices(Context context, Collection<Class<? extends Service>> serviceList)
    {
    	// Each class is queried on its own, so the result is a fresh set holding the running
    	// subset. An empty input yields an empty set.
    	Set<Class<? extends Service>> runningServices = new HashSet<Class<? extends Service>> ();
    	for(Class<? extends Service> syncService : serviceList)
    	{
    		if (Utils.isServiceRunning(context, syncService))
    		{
    			runningServices.add(syncService);
    		}
    	}
    	return runningServices;
    }

    /**
     * Whether any of the scan service(s) is/are running.
     */
    public static boolean hasRunningScanServices(Context context)
    {
        return !getRunningServices(context, SCAN_SERVICES).isEmpty();
    }

    /**
     * Whether any of the upload service(s) is/are running.
     */
    public static boolean hasRunningUploadServices(Context context)
    {
        return !getRunningServices(context, UPLOAD_SERVICES).isEmpty();
    }

    /**
     * Whether any of the download-related service(s) is/are running.
     */
    public static boolean hasRunningDownloadServices(Context context)
    {
        return !getRunningServices(context, DOWNLOAD_SERVICES).isEmpty();
    }

    /**
     * Whether one of the sync-related service(s) is/are running.
     */
    public static boolean hasRunningServices(Context context)
    {
        // Queries all four classes even after one is found running, because getRunningServices
        // checks the whole collection before isEmpty is tested.
        return !getRunningServices(context, SYNC_SERVICES).isEmpty();
    }

    /** On boot: Force-launch all the services. */
    private void onBoot(Context context)
    {
        Log.i(TAG, "On boot. Force-launch all the services");

        // These starts are unconditional: a service that is already running gets another intent
        // queued behind its current one (see startService).
        startService(context, ScanService.class);
        startService(context, MetadataUploadService.class);
        startService(context, BinaryUploadService.class);
        startService(context, DownloadService.class);
    }

    /** On charger connected. */
    private void onPowerConnected(final Context context)
    {
        Log.i(TAG, "On power connected. Restored failed states and re-launch all the services");
        // Items whose state has a recovery target are moved back first. The four services start
        // only from the DB completion callback, so they begin after the reset. Unlike refresh,
        // nothing is cancelled first.
        DBManager.getInstance().updateSyncStateForAll(getSyncRecoveryPairs(), new Runnable() {
            @Override
            public void run() {
                startService(context, ScanService.class);
                startService(context, MetadataUploadService.class);
                startService(context, BinaryUploadService.class);
                startService(context, DownloadService.class);
            }
        });
    }

    /** On new user signup, we scan only. */
    private void onSignup(final Context context)
    {
        Log.i(TAG, "On signup.");

        // Only the scan is started here. Uploads and downloads are left to later broadcasts such
        // as NEW_DISCOVERED.
        BriveLinCentral.checkVersionUpdate();
        startService(context, ScanService.class);
    }

    /** On login, we start every service. */
    private void onLogin(final Context context)
    {
        Log.i(TAG, "On login. Force-launch all services");

        BriveLinCentral.checkVersionUpdate();
        // The same coupon broadcast is also sent by refresh, so a login and every refresh both
        // fire it.
        Utils.sendBroadcast(BriveLinApplication.getInstance(), "com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED");

        startService(context, ScanService.class);
        startService(context, MetadataUploadService.class);
        startService(context, BinaryUploadService.class);
        startService(context, DownloadService.class);
    }

    /** When the app is launched with a logged-in user, we soft-launch the services. */
    private void onAppLaunchedLoggedIn(final Context context)
    {
        Log.i(TAG, "On app launched. Soft-launch all services");

        // Scan and both upload services are soft-started, so a running one is not queued again.
        // The download service is always sent new work.
        startServiceIfNotStarted(context, ScanService.class);
        startServiceIfNotStarted(context, MetadataUploadService.class);
        startServiceIfNotStarted(context, BinaryUploadService.class);
        startService(context, DownloadService.class);
    }

    /** On app upgrade, we launch the scan service only. */
    private void onUpgraded(final Context context)
    {
        Log.i(TAG, "On upgraded to a new version. Perform a FULL re-scan");

        // Any running scan is stopped and latestAddedDate is set to -1, and only then is the scan
        // started, so the reset is written before the new run begins.
        cancelDomainOfServices(context, SCAN_SERVICES);
        BriveLinCentral.putLong("latestAddedDate", -1);
        startService(context, ScanService.class);
    }

    /** On logout, we cancel all the sync services. */
    private void onLogout(final Context context)
    {
        Log.i(TAG, "On logout. Cancel all sync services");

        // Stops every running sync service and also unschedules the scan alarm, so no scheduled
        // alarm restarts scanning after logout.
        cancelDomainOfServices(context, SYNC_SERVICES);
        Alarms.unscheduleScanService(context);

    }

    /** When the storage is mounted: nothing is done yet. */
    private void onMediaMounted(final Context context)
    {
        Log.w(TAG, "On media mounted. Not yet implemented: shall we rescan?");
    }

    /** If the ScanService finds undiscovered items, we should force it to do its thing. */
    private void onNewUndiscoveredItems(final Context context)
    {
        Log.i(TAG, "On new undiscovered items. Force-launch the scan service");

        // The scan is force-started, then BriveLinCore deletes removed unsynced items.
        startService(context, ScanService.class);
        BriveLinCore.deleteRemovedUnsyncedItems();
    }

    /** Undiscovered items may have appeared. Therefore, we should resume the Scan service. */
    private void onCheckUndiscoveredItems(final Context context)
    {
        Log.i(TAG, "On potentially new undiscovered items. Soft-launch the scan service");

        startServiceIfNotStarted(context, ScanService.class);
    }

    /** If the ScanService has just flagged some new items as "discovered", then we should start the Metadata service. */
    private void onNewDiscoveredItems(final Context context)
    {
        Log.i(TAG, "On new discovered items. Soft-launch the metadata upload service");

        // Soft start, so repeated broadcasts while the service is running queue no extra runs. The
        // same holds for the scan and binary cases next to it.
        startServiceIfNotStarted(context, MetadataUploadService.class);
    }

    /** Partially synced (metadata-only) items are a good reason to resume the BinaryUploadService. */
    private void onNewPartiallySynced(final Context context)
    {
        Log.i(TAG, "On new partially synced items. Soft-launch the binary service");

        startServiceIfNotStarted(context, BinaryUploadService.class);
    }

    /** New remote items, we should fetch them. */
    private void onNewRemoteItems(final Context context, String action)
    {
        Log.i(TAG, "On new remote items. Force-launch the download service");

        // Forced start: unlike the discovered and partially synced cases, a running
        // DownloadService gets one more run queued.
        startService(context, DownloadService.class);
    }

    /** Logs the start or end of a sync service, as announced by the service itself. */
    private void onUploadInfoBroadcasted(final Context context, String action, Bundle extras)
    {
        // SyncService sends UPLOAD_INFO with its name in EXTRA_TEXT when it starts, and with a
        // null EXTRA_TEXT from onDestroy, so a null text is logged as an end.
        if (extras != null && extras.getString(Intent.EXTRA_TEXT) != null)
            Log.v(TAG, "Sync service " + extras.getString(Intent.EXTRA_TEXT) + " started");
        else
            Log.v(TAG, "Sync service <unknown> ended");
    }

    /** When the refresh button is pressed, we restore the failed items and force-relaunch all services. */
    private void onRefreshButton(final Context context)
    {
        Log.i(TAG, "On refresh. Restored failed states and re-launch all services");

        refresh(context);
    }

    /** When the user allows us to upload data. */
    private void onGainedUploadPermission(final Context context)
    {
        Log.i(TAG, "Gained premission to sync. Start the scan and upload services");

        // Downloads are not started here, since this permission concerns uploads only.
        startService(context, ScanService.class);
        startService(context, MetadataUploadService.class);
        startService(context, BinaryUploadService.class);
    }

    /** When the user forbids us to upload data. */
    private void onLostUploadPermission(final Context context)
    {
        Log.i(TAG, "Lost permission to upload. Cancel upload services");

        // Only the upload group is stopped; scan and download services keep running.
        cancelDomainOfServices(context, UPLOAD_SERVICES);
    }

    /** On gained network permission, we simulate the REFRESH_BUTTON event. */
    private void onGainedNetworkPermission(final Context context)
    {
        Log.i(TAG, "Gained premission to user the network. Simulate the \"refresh\" event");

        refresh(context);
    }

    /** When network usage is no longer allowed. */
    private void onLostNetworkPermission(final Context context)
    {
        Log.i(TAG, "Lost permission to user the network. Cancel upload/download services");

        // Both network-using groups stop, and the scan keeps running.
        cancelDomainOfServices(context, UPLOAD_SERVICES);
        cancelDomainOfServices(context, DOWNLOAD_SERVICES);
    }

    /** When the device is reconnected to the network, we get the same result as for the REFRESH_BUTTON event. */
    private void onReconnected(final Context context)
    {
        Log.i(TAG, "On reconnected. Simulate the \"refresh\" event");

        refresh(context);
    }

    /** On disconnect: only the upload services are canceled. */
    private void onDisconnected(final Context context)
    {
        Log.i(TAG, "On disconnected from the network: cancel the upload services");

        cancelDomainOfServices(context, UPLOAD_SERVICES);
    }

    /***** Auxiliary methods *****/

    /** Cancels every sync-related service, restores failed states and relaunches the services. */
    private void refresh(final Context context)
    {
        // Order matters. Every running sync service is stopped first, then failed states are
        // recovered in the DB, and the services are force-started only from the completion
        // callback, so the restarted runs begin after the reset.
        cancelDomainOfServices(context, SYNC_SERVICES);
        Utils.sendBroadcast(BriveLinApplication.getInstance(), "com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED");

        DBManager.getInstance().updateSyncStateForAll(getSyncRecoveryPairs(), new Runnable() {
            @Override
            public void run() {
                startService(context, ScanService.class);
                startService(context, MetadataUploadService.class);
                startService(context, BinaryUploadService.class);
                startService(context, DownloadService.class);
            }
        });
    }

    /** Pairs every sync state with the state it recovers to. */
    private List<Pair<ItemSyncState, ItemSyncState>> getSyncRecoveryPairs()
    {
        List<Pair<ItemSyncState, ItemSyncState>> statePairs = new ArrayList<Pair<ItemSyncState, ItemSyncState>>();
        for (ItemSyncState state : ItemSyncState.values())
        {
            // A state with a null recovery target is left out. For example, if only one state
            // declares a target, the list holds that single pair and updateSyncStateForAll gets
            // one mapping; if none do, it gets an empty list.
            ItemSyncState recoverTo = state.getRecoverTo();
            if (recoverTo != null)
                statePairs.add(new Pair<ItemSyncState, ItemSyncState>(state, recoverTo));
        }

        return statePairs;
    }


    /** Starts a service. */
    private void startService(final Context context, final Class<? extends Service> service)
    {
        // The running check only picks the log text, and work is always sent. WakefulIntentService
        // is an IntentService, so a running service processes the new intent after its current
        // one, hence "later".
        if (Utils.isServiceRunning(context, service))
            Log.d(TAG, "Request to start the service " + service.getSimpleName() + ": [OK, but later] (already running)");
        else
            Log.d(TAG, "Request to start the service " + service.getSimpleName() + ": [OK] (not running)");
        // sendWakefulWork takes a wake lock before starting the service, so the device stays awake
        // until the work has been handled.
        WakefulIntentService.sendWakefulWork(context, service);
    }

    /** Starts the service if it's not already running. */
    private boolean startServiceIfNotStarted(final Context context, final Class<? extends Service> service)
    {
        // Returns true only when work was sent. A running service is left alone, so no extra run
        // is queued; the callers here ignore the result.
        boolean isRunning = Utils.isServiceRunning(context, service);
        if (isRunning)
            Log.d(TAG, "Request to start the service " + service.getSimpleName() + ": [NO] (already running)");
        else
        {
        	Log.d(TAG, "Request to start the service " + service.getSimpleName() + ": [OK] (not running)");
        	WakefulIntentService.sendWakefulWork(context, service);
        }
        return !isRunning;
    }


    /** Cancels all the specified services. */
    private void cancelDomainOfServices(final Context context, final Iterable<Class<? extends Service>> serviceDomain)
    {
        for (Class<? extends Service> service : serviceDomain)
        {
            // Only running services are stopped, so passing a group of idle services sends
            // nothing.
            if (Utils.isServiceRunning(context, service))
                context.stopService(new Intent(context, service));
        }
    }
    
    /**
     * Returns last synchronized time of photos with server
     */
    public final static long getLastSyncedTime() {
    	// Returns 0 until a sync check has completed in this process. The value comes from
    	// SystemClock.elapsedRealtime, so compare it with that clock, not with wall-clock time.
    	return lastSyncedTime;
    }

}
