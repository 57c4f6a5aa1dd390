package com.brivelin.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.model.BoardProgressResult;
import com.brivelin.db.model.BoardType;
import com.brivelin.db.model.CacheBoardResultMap;
import com.brivelin.model.BoardSection;
import com.brivelin.model.CacheBoardItem;
import com.brivelin.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Worker class for loading the information items from the database
 */
class DBCacheBoardFetcher {

    private static final String TAG = DBCacheBoardFetcher.class.getSimpleName();

    private Map<String, AsyncTask<Void, BoardProgressResult, Void>> dbTasks;

    public DBCacheBoardFetcher() {
        dbTasks = new HashMap<String, AsyncTask<Void, BoardProgressResult, Void>>();
    }

    private boolean isRunningOrPending(final String sourceId) {
        final AsyncTask<Void, BoardProgressResult, Void> asyncTask = dbTasks.get(sourceId);

        return asyncTask != null && !asyncTask.isCancelled() && (AsyncTask.Status.RUNNING.equals(asyncTask.getStatus()) || AsyncTask.Status.PENDING.equals(asyncTask.getStatus()));
    }

    //<editor-fold desc="Implementation of the request methods">
    /**
     * Worker method to manage the requests to the DB
     */
    private void work(final BoardRequestParametersStorage container) {
        // At most one task runs per source ID. A repeated request does not start a second query;
        // it only marks the running task to run again when it finishes.
        if (!isRunningOrPending(container.getSourceId())) {
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.d(TAG, "Start an async task to load the metadata for the DB container " + container.getSourceId());
            }

            dbTasks.put(container.getSourceId(), new BoardDBWorker(container).execute());
        } else {
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.d(TAG, "The async task for the metadata for the DB container " + container.getSourceId() + " is in process already");
            }
            final AsyncTask<Void, BoardProgressResult, Void> asyncTask = dbTasks.get(container.getSourceId());

            // We have a task for this already, so tell it to update after it finishes its work
            ((BoardDBWorker) asyncTask).container.setShouldUpdate(true);
        }
    }

    /**
     * Method to load items for the section from the DB
     */
    public void doWork(final DBCacheResultReceiver dbResultReceiver, final BoardType type, final String sourceId,
            final BoardSection[] boardSection) {
        if (type != null && sourceId != null) {
            final BoardRequestParametersStorage container = new ItemsRequestParametersStorage(dbResultReceiver);
            container.setTarget(type, sourceId);
            container.setSections(boardSection);

            work(container);
        }
    }

    /**
     * Cancels a request to the DB
     */
    public void cancel() {
        final Set<String> keySet = dbTasks.keySet();

        // Cancelled tasks stay in the map, but a cancelled task is no longer running or pending.
        for (String key : keySet) {
            final AsyncTask<Void, BoardProgressResult, Void> asyncTask = dbTasks.get(key);
            if (asyncTask != null) {
                asyncTask.cancel(true);
            }
        }
    }
    //</editor-fold>

    /**
     * AsyncTask for loading the metainformation for each section from the DB
     */
    private class BoardDBWorker extends AsyncTask<Void, BoardProgressResult, Void> {

        private final BoardRequestParametersStorage container;
        private final boolean hasSpecifiedSections;

        /**
         * Creates new instance of the async task
         *
         * @param container The request container which will be processed
         */
        public BoardDBWorker(BoardRequestParametersStorage container) {
            this.container = container;
            final BoardSection[] selectedSections = container.getSections();
            // A null or zero-length section array means "refresh everything cached for the tracked
            // years".
            hasSpecifiedSections = selectedSections != null && selectedSections.length > 0;
        }

        /**
         * Processes the given container and synchronizes the data result from the database
         */
        private void loadMonth(final BoardSection section) {
            final DBCache cache = DBCache.getInstance();
            int maxItemsToQuery = cache.getMaxItemsCount(container.getType(), section.getDateEncoded());

            // no need to update anything if max count is 0 (no items for this section)
            if (maxItemsToQuery != 0
                    // no need to update anything if the cached section max count is equal to the number of items to retrieve
                    && !(hasSpecifiedSections && maxItemsToQuery == section.getMaxItemsCount())) {
                final long startTime = System.currentTimeMillis();
                final ArrayList<Item> mItems = new ArrayList<Item>();

                final int iSection = section.getDateEncoded();

                if (iSection > 0) {
                    final Uri contentUri = container.getContentUri();
                    if (!isCancelled() && contentUri != null) {
                        String selection = "item_deleted" + "=0";

                        // define selection parameters
                        selection += " AND " +
                                "item_year" + "=" + section.getYear() + " AND " +
                                "item_month" + "=" + section.getMonthIndex();

                        final ContentResolver cr = BriveLinApplication.getInstance().getContentResolver();
                        final Cursor cursor = cr.query(contentUri, ProjectionBoardItems.PROJECTION, selection, null,
                                getSortOrder(section, maxItemsToQuery));

                        try {
                            Item itemToAdd;

                            // The cursor is read only from its initial position. A null cursor or
                            // one already moved counts as empty.
                            if (cursor != null && cursor.isBeforeFirst()) {
                                while (!isCancelled() && cursor.moveToNext()) {
                                    itemToAdd = DBUtils.parseItemFromCursor(cursor);
                                    mItems.add(itemToAdd);
                                }

                                if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                                    Log.d(TAG, "Loaded the metadata for the month " + iSection + " (" + mItems.size() +
                                            " items) from the DB. Took " + (System.currentTimeMillis() - startTime) + " milliseconds");
                                }
                            } else {
                                Log.w(TAG, "Could not load any items for the section " + iSection + ": emtpy cursor");
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else {
                        Log.w(TAG, "Could not load any items for the section " + iSection + ": no content URI");
                    }
                } else {
                    Log.w(TAG, "Could not load any items for the section " + iSection + ": invalid section");
                }

                // update cache items
                updateCache(section, mItems, maxItemsToQuery, hasSpecifiedSections && section.getMaxItemsCount() < maxItemsToQuery);

                // Inform the frontend about the result
                publishProgress(BoardProgressResult.create(section, mItems, hasSpecifiedSections));
            }
        }

        /**
         * Update cache information about counters if needed
         *
         * @param section      section item that was retrieved
         * @param itemsBatch   retrieved items
         * @param maxItemCount the number of items that exist in the DB for the date, which is described by {@link BoardSection}
         * @param partial      true if we retrieve one part of items list, otherwise we fetch full list, so the {@code itemsBatch}
         *                     should replace cached items instead of adding them
         */
        private void updateCache(final BoardSection section, final ArrayList<Item> itemsBatch,
                final int maxItemCount, final boolean partial) {
            final CacheBoardResultMap cachedBoardItems = DBCache.getInstance().getCachedBoardItems(container.getSourceId());
            final int year = section.getYear();

            CacheBoardItem[] items = cachedBoardItems.get(year);

            if (items == null) {
                // One slot per month, indexed by the section's month index.
                items = new CacheBoardItem[12];

                cachedBoardItems.put(year, items);
            }

            final int monthIndex = section.getMonthIndex();
            CacheBoardItem cacheSection = items[monthIndex];
            if (cacheSection != null) {
                // append items to the cache if result list is not a full list
                if (partial) {
                    cacheSection.addItems(itemsBatch);
                } else {
                    cacheSection.setItems(itemsBatch);
                }

                cacheSection.setMaxItemsCount(maxItemCount);
            } else {
                // A new cache entry is built from the section itself, so the section carries the
                // DB count before it is wrapped.
                section.setMaxItemsCount(maxItemCount);
                items[monthIndex] = CacheBoardItem.create(section, itemsBatch);
            }
        }

        /**
         * Returns sort order to fetch from the database.
         *
         * @param section            section that is used to fetch items that were loaded before. Used to prepare OFFSET query
         * @param maxItemsToQueryNum number of available items that we can fetch totally. Used to prepare OFFSET query
         * @return sort order according to our rules and prepared LIMIT instruction if needed according to the given parameters
         */
        private String getSortOrder(final BoardSection section, final int maxItemsToQueryNum) {
            final StringBuilder sortOrder = new StringBuilder();
            sortOrder.append("item_created").append(" DESC");
            sortOrder.append(" LIMIT ");

            final int maxItemsCount = section.getMaxItemsCount();
            // The offset is used only for explicitly requested sections that already hold fewer
            // items than the DB has. In every other case the full count is loaded from the start.
            if (hasSpecifiedSections && maxItemsCount < maxItemsToQueryNum) {
                // we already retrieved some items, then we should make OFFSET to get others
                sortOrder.append(String.valueOf(maxItemsToQueryNum - maxItemsCount));
                sortOrder.append(" OFFSET ");
                sortOrder.append(String.valueOf(maxItemsCount));
            } else {
                // we still need to retrieve maxItemsToQuery elements
                sortOrder.append(String.valueOf(maxItemsToQueryNum));
            }

            return sortOrder.toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Set<Integer> trackingYears = DBCache.getInstance().getTrackingYears();
            if (BriveLinConfig.BACKEND.isVerboseLogging() && trackingYears.size() > 0) {
                StringBuilder yrs = new StringBuilder("Update year ");
                for (Integer y: trackingYears) {
                    yrs.append(y).append(" ");
                }
                Log.d(TAG, yrs.toString());
            }
            if (hasSpecifiedSections) {
                final BoardSection[] sections = container.getSections();

                // Requested sections are processed from the last to the first. Cancellation is
                // checked before each one.
                for (int i = sections.length - 1; i >= 0 && !isCancelled(); i--) {
                    loadMonth(sections[i]);
                }
            } else {
                final CacheBoardResultMap board = DBCache.getInstance().getCachedBoardItems(container.getSourceId());
                // A tracking year of 0 means every cached year is refreshed.
                final boolean observeAllYears = trackingYears.contains(0);
                for (Integer year : board.keySet()) {
                    if (observeAllYears || trackingYears.contains(year)) {
                        CacheBoardItem[] yearBoards = board.get(year);
                        // Months are walked from the highest index down, and empty month slots are
                        // skipped.
                        for (int i = yearBoards.length - 1; i >= 0; i--) {
                            if (!isCancelled()) {
                                CacheBoardItem item = yearBoards[i];
                                if (item != null) {
                                    loadMonth(item);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(BoardProgressResult... values) {
            super.onProgressUpdate(values);

            // The receiver may be null; in that case results only go into the cache.
            final DBCacheResultReceiver receiver = container.getReceiver();
            if (receiver != null) {
                receiver.onReceiveProgressResult(container.getSourceId(), values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            final DBCacheResultReceiver receiver = container.getReceiver();
            if (receiver != null) {
                receiver.onReceiveFinalResult(container, DBCache.getInstance().getCachedBoardItems(container.getSourceId()));
            }

            // The flag is reset before work() is called, so the rerun starts clean and only a new
            // request during it can trigger another pass.
            if (container.shouldUpdate()) {
                // Request an update for the created container
                container.setShouldUpdate(false);
                dbTasks.remove(container.getSourceId());

                if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                    Log.d(TAG, "An update for the source " + container.getSourceId() + " is required. We will now start a request for it");
                }

                DBCacheBoardFetcher.this.work(container);
            }
        }

    }

    /**
     * Request parameter storage of the items for the DB requests
     */
    private class ItemsRequestParametersStorage extends BoardRequestParametersStorage {

        private ItemsRequestParametersStorage(DBCacheResultReceiver dbResultReceiver) {
            super(dbResultReceiver);
        }

        @Override
        Uri buildUri(String sourceId, BoardType type) {
            return DBUtils.getContentUri(sourceId, type);
        }

    }

}
