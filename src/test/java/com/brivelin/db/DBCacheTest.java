/*
 * Tests DBCache and its fetchers. The first test seeds items through the provider, starts database
 * observation and waits until the cached statistics count each sync state. The second sends two
 * requests to each fetcher back to back and waits until every receiver has had two final results,
 * showing that a request made during a running fetch is not dropped. After each test DBManager is
 * cleared and the session removed.
 */
package com.brivelin.db;

import static com.brivelin.sync.SyncTestSupport.waitFor;

import android.content.ContentValues;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.model.BoardType;
import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.StatisticsResult;
import com.brivelin.model.BoardSection;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Skeleton;
import com.brivelin.model.StatisticsCounter.StatisticsCounterName;
import com.brivelin.provider.BriveLinContract;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache of the database: its fetches and the statistics it holds. */
@RunWith(RobolectricTestRunner.class)
public class DBCacheTest {

	@After
	public void signOut() {
		DBManager.clear();
		BriveLinCentral.removeData();
	}

	@Test
	public void statisticsSeededForItemsAlreadyThereCountEachStateAndReachTheCache() {
		BriveLinCentral.setData(new Gson().fromJson("{\"accessToken\":\"t\",\"storage\":{},"
				+ "\"user\":{\"userId\":7,\"email\":\"bo@example.com\",\"services\":[],\"devices\":[]}}", Skeleton.class));
		// Two fully synced items and one partially synced, so FULLY_SYNCED should reach 2 and
		// SYNCING 1.
		ItemSyncState[] states = { ItemSyncState.FULLY_SYNCED, ItemSyncState.PARTIALLY_SYNCED, ItemSyncState.FULLY_SYNCED };
		for (int i = 0; i < states.length; i++) {
			ContentValues values = new ContentValues();
			values.put("item_user_id", 7);
			// Each row gets its own fingerprint, sha-0 through sha-2.
			values.put("item_local_fingerprint", "sha-" + i);
			values.put("item_state_upload", states[i].getId());
			values.put("item_type", "image");
			values.put("item_content_type", "image/jpeg");
			RuntimeEnvironment.getApplication().getContentResolver().insert(BriveLinContract.Items.CONTENT_URI, values);
		}
		final DBCache cache = DBManager.getInstance().getDBCache();
		// Held so waitFor can see, by reference, that the cache replaced its statistics object.
		final StatisticsResult before = cache.getCachedStatsItems();
		// Observation starts after the inserts, so the statistics must come from items already in
		// the table.
		DBManager.getInstance().startObservingDatabase();
		waitFor(() -> cache.getCachedStatsItems() != before);

		// The statistics rows for user 7 are created only now, and the wait below needs them to
		// hold the counts.
		DBUtils.createStatisticTableRowsForUserIfNotExists(7);
		waitFor(() -> cache.getCachedStatsItems().get(StatisticsCounterName.FULLY_SYNCED) != null
				&& cache.getCachedStatsItems().get(StatisticsCounterName.FULLY_SYNCED).getValue() == 2
				&& cache.getCachedStatsItems().get(StatisticsCounterName.SYNCING).getValue() == 1);
	}

	@Test
	public void aRequestMadeWhileAFetchRunsIsFetchedAgain() {
		// One counter per fetcher: 0 stats, 1 albums, 2 board, 3 counts.
		final int[] results = new int[4];
		DBCacheResultReceiver[] receivers = new DBCacheResultReceiver[results.length];
		for (int i = 0; i < results.length; i++) {
			// Copied to a final local so the anonymous receiver can capture the index.
			final int fetcher = i;
			receivers[i] = new DBCacheResultReceiver() {
				public void onReceiveProgressResult(Object callingTask, DBResult databaseResult) {
				}

				public void onReceiveFinalResult(Object callingTask, DBResult databaseResult) {
					results[fetcher]++;
				}
			};
		}
		DBCacheStatsFetcher stats = new DBCacheStatsFetcher();
		DBCacheAlbumFetcher albums = new DBCacheAlbumFetcher();
		DBCacheBoardFetcher board = new DBCacheBoardFetcher();
		DBCacheCountsFetcher counts = new DBCacheCountsFetcher();
		// the second request of each comes while its first fetch runs
		for (int request = 0; request < 2; request++) {
			stats.doWork(receivers[0]);
			albums.doWork(receivers[1]);
			// The board and counts fetchers also take a board type, a name and sections, here null
			// for the board and an empty array for the counts.
			board.doWork(receivers[2], BoardType.TIMELINE, "timeline", null);
			counts.doWork(receivers[3], BoardType.CHRONICLE, "chronicle", new BoardSection[0]);
		}
		// Exactly two results per fetcher means the second request was neither lost nor merged
		// into the first.
		waitFor(() -> results[0] == 2 && results[1] == 2 && results[2] == 2 && results[3] == 2);
	}
}
