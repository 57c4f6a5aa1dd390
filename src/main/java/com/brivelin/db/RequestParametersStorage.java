package com.brivelin.db;

/**
 * Pairs the receiver of a cache request with a shouldUpdate flag. The flag defaults to false and
 * can be set at construction or changed later.
 */
class RequestParametersStorage {

    private DBCacheResultReceiver dbResultReceiver;
    private boolean shouldUpdate = false;

    RequestParametersStorage(DBCacheResultReceiver receiver) {
        this.dbResultReceiver = receiver;
        this.shouldUpdate = false;
    }

    RequestParametersStorage(DBCacheResultReceiver receiver, boolean shouldUpdate) {
        this.dbResultReceiver = receiver;
        this.shouldUpdate = shouldUpdate;
    }

    DBCacheResultReceiver getReceiver() {
        return dbResultReceiver;
    }

    void setShouldUpdate(boolean shouldUpdate) {
        this.shouldUpdate = shouldUpdate;
    }

    boolean shouldUpdate() {
        return shouldUpdate;
    }

    /**
     * Drops the receiver reference and resets the flag, after which getReceiver returns null.
     */
    void clear() {
        dbResultReceiver = null;
        shouldUpdate = false;
    }
}
