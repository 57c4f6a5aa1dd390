/*
 * Sets up process-wide state when the application starts and reacts to a few system events for its
 * lifetime. onCreate starts the content provider, then initialises the database manager, strict
 * mode, BriveLinCentral, the backend check, a preference listener and the shake controller, and
 * restores a saved session if there is one. After that it watches the external image store,
 * schedules a debug service ping and registers with GCM. The instance is kept in a static field
 * for getInstance. The preference listener turns gallery-sync and Wi-Fi-only changes into
 * broadcasts.
 */
package com.brivelin.base;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;

import com.facebook.Settings;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.BriveLinConfig;
import com.brivelin.db.DBManager;
import com.brivelin.lib.R;
import com.brivelin.model.ErrorWeb;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.sync.CheckSyncServicesService;
import com.brivelin.ui.AlertWebViewActivity;
import com.brivelin.utils.Broadcasts;
import com.brivelin.utils.Constants;
import com.brivelin.utils.Utils;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.mixpanel.MixpanelProvider;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class BriveLinApplication extends Application
{
    private static final String TAG = BriveLinApplication.class.getSimpleName();
    /**
     * Set at the start of onCreate and returned by getInstance; null until the application object
     * has been created.
     */
    private static BriveLinApplication sAppInstance = null;
    /**
     * Created once in initializeInstance; registerShakeListener and unregisterShakeListener
     * delegate to it, so they depend on onCreate having run.
     */
    private static ShakeController shakeController = null;
    /**
     * The same observer instance is registered in onCreate and unregistered in onTerminate, so the
     * resolver can match the two calls.
     */
    private ContentObserver observer;

    @Override
    public void onTerminate()
    {
        getApplicationContext().getContentResolver().unregisterContentObserver(observer);
        super.onTerminate();
    }

    /**
     * Runs the framework's handling first, then frees memory held by BriveLinCentral and the
     * objects in the database cache.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        BriveLinCentral.releaseMemory();
        DBManager.getInstance().getDBCache().releaseCacheObjects();
    }

    /**
     * The instance field is set first so that code run during initialisation can reach
     * getInstance. The media observer is registered only after initializeInstance, so its callback
     * finds BriveLinCentral already initialised.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        sAppInstance = BriveLinApplication.this;
        Log.i(TAG, "Start BriveLin application. Connected to " + BriveLinConfig.BACKEND.getApiUrl());
        // BriveLinContract takes its authority from the provider's onCreate, so the provider must
        // be up before any code builds a URI of the contract.
        getContentResolver().acquireContentProviderClient(getPackageName()).release();

        initializeInstance();

        // register for camera updates
        observer = new NewMediaObserver();
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        // With notifyForDescendants false, the observer receives notifications sent for the images
        // collection URI itself, not those sent only for a single image's URI.
        contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer);

        startServiceCheckAlarm();

        initGCM();
    }

    /**
     * Registers with GCM unless all three hold: the client is registered, the server side is
     * marked registered, and a registration id is stored; any one missing causes a new register
     * call. Devices without GCM support throw UnsupportedOperationException, which is logged and
     * reported to Mixpanel instead of stopping start-up.
     */
    private void initGCM()
    {
        Context appContext = getApplicationContext();
        try
        {
            GCMRegistrar.checkDevice(appContext);
            GCMRegistrar.checkManifest(appContext);
            boolean registeredInClient = GCMRegistrar.isRegistered(appContext);
            boolean registeredInServer = GCMRegistrar.isRegisteredOnServer(appContext);
            boolean hasRegistrationId = !GCMRegistrar.getRegistrationId(appContext).isEmpty();
            if (registeredInClient && registeredInServer && hasRegistrationId)
            {
                Log.i(TAG, "Already registered with GCM");
            }
            else
            {
                Log.d(TAG, "Will now register with GCM");
                GCMRegistrar.register(appContext, "YOUR_GCM_SENDER_ID");
            }
        }
        catch (UnsupportedOperationException e)
        {
            Log.e(TAG, "GCM does not seem to be supported in this device", e);
            MixpanelProvider.getAndroid(appContext).trackNastyError("gcm_not_supported", "");
        }
    }

    /**
     * Only for backends with service debugging enabled: CheckSyncServicesService is started one
     * minute from now and then every minute. ELAPSED_REALTIME does not wake the device, so pings
     * wait while it sleeps. Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent
     * on each launch, so setRepeating replaces the earlier alarm rather than adding a second one.
     */
    private void startServiceCheckAlarm()
    {
        if (BriveLinConfig.BACKEND.isDebugServices())
        {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent pingService = new Intent(this, CheckSyncServicesService.class);
            PendingIntent pingServicePendingIntent =
                    PendingIntent.getService(this, 0, pingService, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1 * DateUtils.MINUTE_IN_MILLIS,
                    1 * DateUtils.MINUTE_IN_MILLIS,
                    pingServicePendingIntent);
        }
    }

    /**
     * DBManager gets a Handler bound to the calling thread, which is the main thread when called
     * from onCreate. When restoreData reports a saved session, database observation starts, a
     * logged-in launch broadcast is sent and a version update check runs; with no saved session
     * none of these happen.
     */
    private void initializeInstance()
    {
        DBManager.init(getApplicationContext(), new Handler());
        setStrictModeForDev();
        initBriveLinCentral();
        // Must run after BriveLinCentral is initialised, since it reads and writes its stored
        // values.
        updateBackendServer();
        BriveLinCentral.getPreferences().registerOnSharedPreferenceChangeListener(prefsChangeListener);

        shakeController = new ShakeController();

        // The heap-dump crash handler is installed only for backends configured for out-of-memory
        // debugging.
        if (BriveLinConfig.BACKEND.isDebugOOM())
        {
            setDefaultExceptionHandler();
        }

        if (BriveLinCentral.restoreData())
        {
            DBManager.getInstance().startObservingDatabase();
            Utils.sendBroadcast(BriveLinApplication.this, "com.brivelin.android.APP_LAUNCHED_LOGGED_IN");
            BriveLinCentral.checkVersionUpdate();
        }
    }

    /**
     * Compares the stored backend URL with the configured one. If the stored value is empty, as on
     * a first run, it only records the current URL. If the two differ, stored data and the REST
     * client are reset before the new URL is recorded, so data from the old backend is not reused.
     * If they are equal, nothing changes.
     */
    @SuppressWarnings("ConstantConditions")
    void updateBackendServer()
    {
        String backendUrl = BriveLinCentral.getString("backend_url", "");
        if (backendUrl.isEmpty())
        {
            BriveLinCentral.putString("backend_url", BriveLinConfig.BACKEND.getApiUrl());
        }
        else if (!backendUrl.equals(BriveLinConfig.BACKEND.getApiUrl()))
        {
            BriveLinCentral.removeData();
            BriveLinRestClient.reset();
            BriveLinCentral.putString("backend_url", BriveLinConfig.BACKEND.getApiUrl());
        }
    }

    /**
     * Wraps the previous default handler, so every uncaught exception is logged and then passed on
     * to it, and normal crash handling still runs. A heap dump is written to memory-dump.hprof on
     * external storage first, but only when the exception or its direct cause is exactly
     * OutOfMemoryError; subclasses and deeper causes do not match. A failed write is logged and
     * the chain continues.
     */
    private void setDefaultExceptionHandler()
    {
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                Log.e("UncaughtException", "Got an uncaught exception: " + ex.toString());
                if (ex.getClass().equals(OutOfMemoryError.class) ||
                        (ex.getCause() != null && (ex.getCause().getClass()
                                .equals(OutOfMemoryError.class))))
                {
                    try
                    {
                        Log.e("UncaughtException", "Got an uncaught exception: start writing");
                        Debug.dumpHprofData(Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/memory-dump.hprof");
                        Log.e("UncaughtException", "Got an uncaught exception: end writing");
                    }
                    catch (IOException e1)
                    {
                        Log.e("UncaughtException", "Got an uncaught exception: error on writing");
                        e1.printStackTrace();
                    }
                }
                ex.printStackTrace();
                uncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        });
    }

    /**
     * BriveLinCentral is initialised before anything queries it. On the first launch only, the
     * install is published to Facebook and the installed version code is recorded. The
     * verbose-logging observer, TapJoy (when the backend enables it) and the image loader are set
     * up on every launch.
     */
    private void initBriveLinCentral()
    {
        BriveLinCentral.getInstance().init(this);

        if (BriveLinCentral.appFirstLaunch())
        {
            Context context = getApplicationContext();
            Settings.publishInstallAsync(context, context.getString(R.string.app_facebook_id));
            // Save the version code of the first install
            setInstallVersionCode();
        }

        registerLogOnlyContentObserversForDev();
        if (BriveLinConfig.BACKEND.isTapJoy())
        {
            registerTapJoy();
        }
        BriveLinImageLoader.initImageLoader(getApplicationContext());
    }

    /**
     * Stores this package's version code under install_version_code, or -1 when the package lookup
     * fails.
     */
    private void setInstallVersionCode()
    {
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            BriveLinCentral.putInt("install_version_code", packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            BriveLinCentral.putInt("install_version_code", -1);
        }
    }

    /**
     * In verbose-logging builds, logs each change under the items update URI and its descendants
     * (true); the observer does no other work.
     */
    private void registerLogOnlyContentObserversForDev()
    {
        if (BriveLinConfig.BACKEND.isVerboseLogging())
        {
            getContentResolver().registerContentObserver(
                    BriveLinContract.Items.CONTENT_URI_UPDATE, true, new ContentObserver(new Handler())
            {
                @Override
                public void onChange(boolean selfChange)
                {
                    if (BriveLinConfig.BACKEND.isVerboseLogging())
                    {
                        Log.v(TAG, "The content of " + BriveLinContract.Items.CONTENT_URI_UPDATE + " changed");
                    }
                    super.onChange(selfChange);
                }
            }
            );
        }
    }

    /**
     * Any exception from the connect call is caught, logged and reported to Mixpanel with its
     * message, so a TapJoy failure does not stop start-up.
     */
    private void registerTapJoy()
    {
        try
        {
            TapjoyConnect.requestTapjoyConnect(getApplicationContext(),
                    "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Can't connect to TapJoy", e);
            MixpanelProvider.getAndroid(getApplicationContext()).trackNastyError("tapjoy-connect", e.getMessage());
        }
    }

    /**
     * Only in the DEV runtime config. The thread policy, which applies to the calling thread, logs
     * disk reads, disk writes and network access. The VM policy logs leaked SQLite objects, plus
     * leaked closeables on Honeycomb and later. Every penalty is log-only, so violations never
     * crash the app.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setStrictModeForDev()
    {
        if (Constants.RuntimeConfig.DEV.equals(BriveLinConfig.BACKEND))
        {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());

            StrictMode.VmPolicy.Builder strictModeBuilder = new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog();

            if (Utils.hasHoneycomb())
            {
                // Closables were introduced in Honeycomb
                strictModeBuilder.detectLeakedClosableObjects();
            }

            StrictMode.setVmPolicy(strictModeBuilder
                    .build());

        }
    }

    /**
     * Kept in a final field because SharedPreferences holds its listeners only weakly, and an
     * anonymous listener with no other reference could be collected and stop firing. The
     * gallery-sync and Wi-Fi-only keys are compared in their user-namespaced form, so the same
     * setting under another namespace is only logged.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key)
        {
            if (Constants.PREFS_COMMON.contains(key))
            {
                Log.v(TAG, "The common shared preference \"" + key + "\" changed. No associated action");
            }
            else if (BriveLinCentral.keyWithUserNamespace(
                    "sync_gallery").equals(key))
            {
                // Reads the new value through BriveLinCentral rather than from the
                // sharedPreferences argument: true sends the gained-upload broadcast and false
                // sends the lost-upload one.
                if (BriveLinCentral.isGallerySync())
                {
                    Log.i(TAG, "Just enabled the \"sync local gallery\": gained permission to upload");
                    Utils.sendBroadcast(BriveLinApplication.this,
                            "com.brivelin.android.GAINED_UPLOAD_PERMISSION");
                }
                else
                {
                    Log.i(TAG, "Just disabled the \"sync local gallery\". lost premission to upload");
                    Utils.sendBroadcast(BriveLinApplication.this,
                            "com.brivelin.android.LOST_UPLOAD_PERMISSION");
                }
            }
            else if (BriveLinCentral.keyWithUserNamespace(
                    "sync_only_wifi").equals(key))
            {
                // Network permission changes only when the device is off Wi-Fi: there, enabling
                // Wi-Fi only revokes it and disabling it grants it. On Wi-Fi, which here includes
                // WiMAX, neither change alters permission.
                Connectivity connectivity = Connectivity.getConnectivity(BriveLinApplication.this);
                if (BriveLinCentral.isSyncOnlyOnWiFi())
                {
                    if (connectivity.isWifi())
                    {
                        Log.i(TAG, "Just enabled \"Wifi only\" but we're on Wifi: no action");
                    }
                    else
                    {
                        Log.i(TAG, "Just enabled \"Wifi only\" and we're not on Wifi: lost permission use the network");
                        Utils.sendBroadcast(BriveLinApplication.this,
                                "com.brivelin.android.LOST_NETWORK_PERMISSION");
                    }
                }
                else
                {
                    if (connectivity.isWifi())
                    {
                        Log.i(TAG, "Just disabled \"Wifi only\" but we're on Wifi: no action");
                    }
                    else
                    {
                        Log.i(TAG, "Just disabled \"Wifi only\" and we're not on Wifi: gained permission to user the network");
                        Utils.sendBroadcast(BriveLinApplication.this,
                                "com.brivelin.android.GAINED_NETWORK_PERMISSION");
                    }
                }
            }
            else
            {
                Log.v(TAG, "The shared preference \"" + key + "\" changed. No associated action");
            }
        }
    };

    /**
     * Parses the message body into an ErrorWeb and opens AlertWebViewActivity with its url as
     * extra_url. FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
     * application context, not from an activity.
     */
    public void openWebView(JsonElement messagebody)
    {
        ErrorWeb response = new Gson().fromJson(messagebody, ErrorWeb.class);
        Intent intent = new Intent(sAppInstance, AlertWebViewActivity.class);
        String sURL = response.url;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_url", sURL);
        sAppInstance.startActivity(intent);
    }

    public static BriveLinApplication getInstance()
    {
        return sAppInstance;
    }

    /**
     * The given context is kept by the shared controller until unregisterShakeListener clears it.
     */
    public void registerShakeListener(Context context)
    {
        shakeController.registerShakeListener(context);
    }

    public void unregisterShakeListener()
    {
        shakeController.unregisterShakeListener();
    }

    /**
     * Sends a NEW_UNDISCOVERED sync-status broadcast on each image-store change, but only while
     * BriveLinCentral holds a non-empty token; with no session the change is ignored. Because the
     * observer has no handler, onChange runs on a binder thread.
     */
    private final class NewMediaObserver extends ContentObserver
    {
        private NewMediaObserver()
        {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            if (!BriveLinCentral.isEmptyToken())
            {
                Log.i(TAG, "Detected new media in the phone: notify the sync controller");
                Broadcasts.SyncStatusChangeBroadcasts.send(BriveLinApplication.this.getApplicationContext(),
                        "com.brivelin.android.NEW_UNDISCOVERED");
            }
        }
    }
}
