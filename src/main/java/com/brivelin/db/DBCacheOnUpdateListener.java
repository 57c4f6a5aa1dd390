package com.brivelin.db;

/**
 * Listener interface for onUpdate() callback
 */
public interface DBCacheOnUpdateListener {

    /**
     * Called when cached DB data has changed, so listeners can refresh.
     */
    public void onUpdate();

}
