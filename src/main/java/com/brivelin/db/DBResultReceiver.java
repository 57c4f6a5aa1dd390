package com.brivelin.db;

import com.brivelin.db.model.DBResult;

/**
 * Receive the data from the DBManager, where this data is fetched.
 */
public interface DBResultReceiver {
    /**
     * Deliver the {@link DBResult} of a database operation.
     * 
     * @param result the fetched data
     */
    public void onReceiveResult(final DBResult result);
}
