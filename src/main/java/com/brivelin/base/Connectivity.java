/*
 * Takes a one-time snapshot of the active network. Each getConnectivity call builds a new object,
 * and the getters report only what held at that moment, so callers must call it again to see later
 * changes.
 */
package com.brivelin.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity
{
    private boolean mIsConnected = false;
    private boolean mIsWifi = false;
    /**
     * Starts as true but is always overwritten by getConnectivity, which sets it to false when no
     * network is connected.
     */
    private boolean mIsRoaming = true;
    private boolean mIsMobile = false;

    private Connectivity()
    {
    }

    public static Connectivity getConnectivity(Context context)
    {
        Connectivity connectivity = new Connectivity();
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        connectivity.mIsConnected = (ni != null && ni.isAvailable() && ni
                .isConnected());
        if (connectivity.mIsConnected)
        {
            // WiMAX counts as Wi-Fi here, so Wi-Fi-only rules treat both alike.
            connectivity.mIsWifi = (ni.getType() == ConnectivityManager.TYPE_WIFI || ni
                    .getType() == ConnectivityManager.TYPE_WIMAX);
            connectivity.mIsMobile = (ni.getType() == ConnectivityManager.TYPE_MOBILE);
            connectivity.mIsRoaming = ni.isRoaming();
        }
        else
        {
            connectivity.mIsWifi = false;
            connectivity.mIsMobile = false;
            connectivity.mIsRoaming = false;
        }
        return connectivity;
    }

    public boolean isConnected()
    {
        return mIsConnected;
    }

    public boolean isWifi()
    {
        return mIsWifi;
    }

    public boolean isRoaming()
    {
        return mIsRoaming;
    }

    public boolean isMobile()
    {
        return mIsMobile;
    }
}
