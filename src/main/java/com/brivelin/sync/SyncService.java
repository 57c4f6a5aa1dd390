package com.brivelin.sync;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.network.http.SyncHttpClient;

/**
 * <p>
 * Standards:
 * <ul>
 *     <li>the work is done for the current logged in user only</li>
 * </ul>
 * </p>
 */
abstract class SyncService extends WakefulIntentService
{
    private final static String TAG = SyncService.class.getSimpleName();

    /** Used to diagnose the current service. */
    private final String name;
    /**
     * Recomputed at the start of every doWakefulWork call.
     */
    private boolean hadItemsToSync;
    /** <p>
     * Whether or not to stop this service as soon as possible.
     * </p>
     * <p>
     * This flag is to be set the very first time in the
     * {@link android.app.Service#onDestroy onDestroy()} method.
     * </p>
     */
    protected boolean stopped;

    public SyncService(String name)
    {
        super(name); // the name of the worker thread
        this.name = name; // used to determine debug messages
    }
    
    public boolean hadItemsToSync(){
        return hadItemsToSync;
    }

    /** A handy hook. */
    protected void doPreHandleWork()
    { }

    /** <p>
     * The main routine of the sync services.
     * </p>
     * <p>
     * All it does is <b>verify the service can be started</b>, then <b>run</b>
     * {@link #onHandleIntent(android.content.Intent, long, com.brivelin.network.http.SyncHttpClient)}.
     * </p>
     */
    @Override
    protected void doWakefulWork(Intent intent)
    {
        // low background priority
        android.os.Process.setThreadPriority(18);
        // Evaluated before the token and permission checks, so it is set even for runs that stop
        // immediately; doPreHandleWork runs only when there is something to sync.
        hadItemsToSync = anyItemsToSync();
        if (hadItemsToSync) doPreHandleWork();

        if (BriveLinCentral.isEmptyToken())
        {
            Log.e(TAG, "Could not start the background sync service " + name + ": there is no backend token");
            // Without a token there is no user to sync for and no Authorization header can be
            // built.
            stopSelf();
        }
        else if (!isAllowedToWork())
        {
            Log.d(TAG, "Could not start the background sync service " + getName() + ": the conditions don't allow for it");
            // SYNC_ISSUE is sent only for the disallowed-conditions case, not for a missing token.
            announceSyncIssue();
            stopSelf();
        }
        else
        {
            long startTime = SystemClock.uptimeMillis();
            try
            {
                announceSyncIsInProgress(true, name);

                Log.i(TAG, "Start the background sync service " + name);
                // The user id is read once per run and passed in, so the work stays bound to the
                // user logged in at start.
                long userId = BriveLinCentral.getData().user.userId;
                onHandleIntent(intent, userId, createSyncHttpClient());
            }
            catch (Exception e)
            {
                // Every exception is caught and logged rather than rethrown, so doWakefulWork
                // always returns normally.
                Log.e(TAG, "The background sync service " + name + " failed in an unexpected way", e);
            }
            finally
            {
                // Elapsed time is taken from uptimeMillis, which stops while the device sleeps.
                Log.i(TAG, "Done with the background sync service " + name + ". It ran for " +
                            (SystemClock.uptimeMillis() - startTime) + " ms");
            }
        }
    }

    /** Flags the service as stopped and announces the end of its sync. */
    @Override
    public void onDestroy()
    {
        // Set before the end announcement so subclasses polling stopped see it as early as
        // possible.
        stopped = true;
        announceSyncIsInProgress(false, name);

        super.onDestroy();
    }

    protected final String getName()
    {
        return name;
    }

    /** <p>The implementation must be optimized for the current service.</p>
     *  <p>Used to avoid idle launches of a service.</p> */
    protected abstract boolean anyItemsToSync();

    /** Whether the current conditions allow this service to run. */
    protected abstract boolean isAllowedToWork();


    /** <p>Does the work and needs to be invoked on a different thread.</p>
     *  <p>Optimally, built on a per-user basis.</p> */
    protected abstract void onHandleIntent(final Intent intent, final long currentUserId, final SyncHttpClient httpClient);


    /***** Broadcasters *****/

    /** A standard method for the current classes. */
    private void announceSyncIsInProgress(final boolean inProgress, String name)
    {
        // Nothing is announced when the subclass opts out or when there is no central data.
        if (shouldAnnounceSync() && BriveLinCentral.getData() != null)
        {
            Intent broadcast = new Intent("com.brivelin.android.UPLOAD_INFO");
            if (inProgress)
            {
                broadcast.putExtra(Intent.EXTRA_TEXT, name);
            }
            else
                broadcast.putExtra(Intent.EXTRA_TEXT, (String) null);

            sendBroadcast(broadcast);
        }
    }
    /** Announces that a service could NOT run because the current conditions don't allow it.
     */
    private void announceSyncIssue()
    {
        Intent broadcast = new Intent("com.brivelin.android.SYNC_ISSUE");

        sendBroadcast(broadcast);
    }
    /** When the executing thread needs to send an HTTP request, it'll use
     * the method returned here. */
    protected final SyncHttpClient createSyncHttpClient()
    {
        SyncHttpClient clientsync = new SyncHttpClient()
        {
            @Override
            public String onRequestFailed(Throwable error, String content)
            {
                // Failures are logged with the service name and answered with null content.
                Log.e(TAG, "The network request failed (" + name + ")", error);
                return null;
            }
        };

        // The token is read once, when the client is built; a later token change does not reach an
        // existing client.
        clientsync.addHeader("Authorization", "Bearer " + BriveLinCentral.getData().accessToken);

        return clientsync;
    }
    /**
     * Whether to notify the system about the running upload/download tasks
     */
    protected abstract boolean shouldAnnounceSync();
}
