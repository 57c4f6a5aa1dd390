package com.brivelin.db;

import com.brivelin.db.model.DBResult;

/**
 * Any class that needs to BE NOTIFIED about received result from a cache should be derived from here.
 * Remember that all received results are asynchronous.
 */
abstract class DBCacheResultReceiver
{

	/**
	 * Override this method if you need to BE NOTIFIED about received progressive result from a cache
	 * 
	 * @param databaseResult
	 *            database result
	 */
	public abstract void onReceiveProgressResult( Object callingTask, DBResult databaseResult );

	/**
	 * Override this method if you need to BE NOTIFIED about received final result from a cache
	 * 
	 * @param databaseResult
	 *            database result
	 */
	public abstract void onReceiveFinalResult( Object callingTask, DBResult databaseResult );

}
