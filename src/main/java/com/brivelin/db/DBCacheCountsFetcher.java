/*
 * Loads per-month item counts for one source from its section content URI and folds them into the
 * shared DBCache, both as grouped chronicle sections and as twelve-slot month arrays of cache
 * board items. A request goes doWork, then work, then a BoardDBWorker whose doInBackground reads
 * the cursor, regroups rows by year and month and rewrites the caches before onPostExecute reports
 * to the receiver. At most one worker per source id is started through work; a request that
 * arrives while one runs only flags that worker's container, and onPostExecute then starts a fresh
 * worker with the same container. The tasks map is touched from work, cancel and onPostExecute,
 * with no locking of its own.
 */
package com.brivelin.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.model.BoardType;
import com.brivelin.db.model.CacheBoardResultMap;
import com.brivelin.db.model.ChronicleBoardResultMap;
import com.brivelin.model.BoardSection;
import com.brivelin.model.CacheBoardItem;
import com.brivelin.model.ChronicleBoardItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Worker class for loading the item counts from the database
 */
class DBCacheCountsFetcher {

    private static final String TAG = DBCacheCountsFetcher.class.getSimpleName();

    /**
     * Holds the current worker for each source id; onPostExecute of any worker clears the whole
     * map, not only its own entry.
     */
    private Map<String, BoardDBWorker> dbTasks;

    public DBCacheCountsFetcher() {
        dbTasks = new HashMap<String, DBCacheCountsFetcher.BoardDBWorker>();
    }

    /**
     * A task counts as busy only while PENDING or RUNNING, so a FINISHED task left in the map lets
     * work start a new one for the same source.
     */
    private boolean isRunningOrPending(final String sourceId) {
        final BoardDBWorker asyncTask = dbTasks.get(sourceId);

        return asyncTask != null && (AsyncTask.Status.RUNNING.equals(asyncTask.getStatus()) || AsyncTask.Status.PENDING.equals(asyncTask.getStatus()));
    }


    /**
     * Worker method to manage the requests to the DB
     */
    private void work(final BoardRequestParametersStorage container) {
        if (!isRunningOrPending(container.getSourceId())) {
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.d(TAG, "Start an async task to load the metadata for the DB container " + container.getSourceId());
            }

            // execute() returns the task it was called on, so the cast keeps the BoardDBWorker
            // type needed later to reach its container.
            dbTasks.put(container.getSourceId(), (BoardDBWorker) new BoardDBWorker(container).execute());
        } else {
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.d(TAG, "The async task for the metadata for the DB container " + container.getSourceId() + " is in process already");
            }

            // Instead of queuing a second task, the running one is told to repeat; several
            // requests during one run collapse into a single rerun, and the newer receiver and
            // sections are not used.
            final BoardDBWorker asyncTask = dbTasks.get(container.getSourceId());
            // We have a task for this already, so tell it to update after it finishes its work
            asyncTask.container.setShouldUpdate(true);
        }
    }

    /**
     * Requests with a null type or source id are dropped without any callback; the sections array
     * may be null or empty.
     */
    public void doWork(final DBCacheResultReceiver dbResultReceiver, final BoardType type, final String sourceId,
            final BoardSection[] boardSection) {
        if (type != null && sourceId != null) {
            final BoardRequestParametersStorage container = new BoardCounterRequestParametersStorage(dbResultReceiver);
            container.setTarget(type, sourceId);
            container.setSections(boardSection);

            work(container);
        }
    }

    /**
     * Cancels every source's task and forgets them all, so a following doWork for any source
     * starts a new worker immediately.
     */
    public void cancel() {
        final Set<String> keySet = dbTasks.keySet();

        for (String key : keySet) {
            final AsyncTask<Void, Void, ChronicleBoardResultMap> asyncTask = dbTasks.get(key);
            if (asyncTask != null) {
                asyncTask.cancel(true);
            }
        }
        dbTasks.clear();
    }

    private class BoardCounterRequestParametersStorage extends BoardRequestParametersStorage {

        private BoardCounterRequestParametersStorage(DBCacheResultReceiver dbResultReceiver) {
            super(dbResultReceiver);
        }

        @Override
        Uri buildUri(String sourceId, BoardType type) {
            // Counts come from the section URI, not the item content URI used to load the items
            // themselves.
            return DBUtils.getSectionUri(sourceId, type);
        }

    }

    private class BoardDBWorker extends AsyncTask<Void, Void, ChronicleBoardResultMap> {

        /**
         * The column indexes start at -1 and are looked up from the first cursor this task opens;
         * -1 in countColumnIndex is what marks them as unresolved.
         */
        private int countColumnIndex;
        private int yearColumnIndex;
        private int monthColumnIndex;
        private int dayColumnIndex;

        private final BoardRequestParametersStorage container;
        private final boolean hasSpecifiedSections;

        /**
         * Creates new instance of the async task
         *
         * @param container The request container which will be processed
         */
        public BoardDBWorker(final BoardRequestParametersStorage container) {
            this.countColumnIndex = this.yearColumnIndex = this.monthColumnIndex = this.dayColumnIndex = -1;

            this.container = container;
            final BoardSection[] selectedSections = container.getSections();
            hasSpecifiedSections = selectedSections != null && selectedSections.length > 0;
        }

        /**
         * Runs on a background thread; if the task is cancelled during loading, the partial result
         * is returned but the shared caches are left untouched.
         */
        @Override
        protected ChronicleBoardResultMap doInBackground(Void... params) {
            final ChronicleBoardResultMap result = loadFullBoard();

            if (!isCancelled()) {
                fullCacheCountsUpdate(container.getSourceId(), result);
            }
            return result;
        }

        /**
         * Builds year -> month -> aggregated item from all non-deleted rows. Each cursor row
         * becomes one BoardSection; the first row of a month creates the month's
         * ChronicleBoardItem and later rows of the same month are added to it as sub-sections.
         * Returns an empty map when the URI is null, the query returns no cursor or the task was
         * cancelled first.
         */
        private ChronicleBoardResultMap loadFullBoard() {
            final long startTime = System.currentTimeMillis();
            final ChronicleBoardResultMap resultList = new ChronicleBoardResultMap();
            final ContentResolver cr = BriveLinApplication.getInstance().getContentResolver();

            final String selection = prepareSelectionString();

            final Uri contentUri = container.getContentUri();
            if (!isCancelled() && contentUri != null) {
                // A null projection asks for all columns; the needed ones are found by name below.
                final Cursor mDataCursor = cr.query(contentUri, null, selection, null, "item_created" + " DESC");

                if (mDataCursor != null) {
                    if (-1 == countColumnIndex) {
                        countColumnIndex = mDataCursor.getColumnIndex("_count");
                        yearColumnIndex = mDataCursor.getColumnIndex("item_year");
                        monthColumnIndex = mDataCursor.getColumnIndex("item_month");
                        dayColumnIndex = mDataCursor.getColumnIndex("item_day");
                    }

                    try {
                        if (mDataCursor.isBeforeFirst()) {
                            BoardSection section;

                            // Cancellation is checked per row, so a cancelled task stops
                            // mid-cursor and keeps only the months read so far.
                            while (!isCancelled() && mDataCursor.moveToNext()) {
                                section = new BoardSection(mDataCursor, yearColumnIndex, monthColumnIndex, dayColumnIndex, countColumnIndex);
                                final int year = section.getYear();
                                final int monthIndex = section.getMonthIndex();

                                ConcurrentSkipListMap<Integer, ChronicleBoardItem> monthCounters = resultList.get(year);

                                if (monthCounters == null) {
                                    monthCounters = new ConcurrentSkipListMap<>();
                                    resultList.put(year, monthCounters);
                                }

                                ChronicleBoardItem hostSection = monthCounters.get(monthIndex);

                                if (hostSection == null) {
                                    final ArrayList<BoardSection> subSections = new ArrayList<>();
                                    subSections.add(section);
                                    // The aggregated item takes year, month and day from this
                                    // first row and, with a single sub-section, its total equals
                                    // that row's count.
                                    hostSection = getAggregatedBoardSection(subSections);
                                    monthCounters.put(monthIndex, hostSection);
                                } else {
                                    hostSection.addSection(section);
                                }
                            }

                            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                                Log.d(TAG, "Loaded the item counts for the months from the DB. Took "
                                        + (System.currentTimeMillis() - startTime) + " milliseconds");
                            }
                        }
                    } finally {
                        mDataCursor.close();
                    }
                }
            }

            return resultList;
        }

        /**
         * Only the deleted flag filters rows; there is no year or month restriction, so every year
         * in the source is counted.
         */
        private String prepareSelectionString() {
            final StringBuilder selection = new StringBuilder();

            // Define the selection parameters
            selection.append("item_deleted").append("=0");

            return selection.toString();
        }

        /**
         * Rebuilds the cached chronicle board for the source from the fresh counts. Years cached
         * but absent from the new result are skipped and so disappear when the cached map is
         * cleared and refilled. The cached map object itself is cleared and refilled in place
         * rather than replaced, so other holders of that reference see the new contents; the
         * legacy month arrays are updated afterwards.
         */
        private void fullCacheCountsUpdate(final String sourceID, final ChronicleBoardResultMap result) {
            final ChronicleBoardResultMap chronicleBoard = DBCache.getInstance().getCachedChronicleSections(sourceID);
            final ChronicleBoardResultMap newChronicleBoard = new ChronicleBoardResultMap();

            for (final Integer year: chronicleBoard.keySet()) {
                final ConcurrentSkipListMap<Integer, ChronicleBoardItem> resultYearChronicleBoards = result.get(year);
                // if result does not contain such year skip it
                if (resultYearChronicleBoards == null) {
                    continue;
                }
                // A copy is worked on so months can be removed as they are matched without
                // altering the result that is returned to the receiver.
                final ConcurrentSkipListMap<Integer, ChronicleBoardItem> resultYearChronicleBoardsCopy = new ConcurrentSkipListMap<>(resultYearChronicleBoards);

                ConcurrentSkipListMap<Integer, ChronicleBoardItem> intermadiateNewYearBoard = newChronicleBoard.get(year);
                if (intermadiateNewYearBoard == null) {
                    intermadiateNewYearBoard = new ConcurrentSkipListMap<>();
                    newChronicleBoard.put(year, intermadiateNewYearBoard);
                }

                final ConcurrentSkipListMap<Integer, ChronicleBoardItem> yearChronicleBoards = chronicleBoard.get(year);
                for (final Integer month: yearChronicleBoards.keySet()) {
                    final ChronicleBoardItem resultHostSection = resultYearChronicleBoardsCopy.get(month);
                    if (resultHostSection != null) {
                        // The month item is cloned so its sub-section set can be emptied while
                        // matching without changing the result's own item.
                        final ChronicleBoardItem resultHostSectionCopy = (ChronicleBoardItem) resultHostSection.clone();

                        ChronicleBoardItem intermadiateNewHostSection = intermadiateNewYearBoard.get(month);
                        if (intermadiateNewHostSection == null) {
                            intermadiateNewHostSection = new ChronicleBoardItem(resultHostSectionCopy.getYear(), resultHostSectionCopy.getMonthIndex(), resultHostSectionCopy.getDay());
                            intermadiateNewYearBoard.put(month, intermadiateNewHostSection);
                        }
                        // Cached sub-sections that also appear in the new data keep their object
                        // identity but take the new photo total; the matched entry is removed so
                        // that only genuinely new sub-sections remain for the addSections call
                        // below.
                        for (final BoardSection chronicleSection: yearChronicleBoards.get(month).getSections()) {
                            final TreeSet<BoardSection> resultSubsections = resultHostSectionCopy.getSections();
                            if (resultSubsections.contains(chronicleSection)) {
                                // The set's contains only proves a match exists; the iterator
                                // finds that element so its count can be read and it can be
                                // removed safely during iteration.
                                final Iterator<BoardSection> resultSubsectionsIterator = resultSubsections.iterator();
                                while (resultSubsectionsIterator.hasNext()) {
                                    final BoardSection resultChronicleSubSection = resultSubsectionsIterator.next();
                                    if (resultChronicleSubSection.equals(chronicleSection)) {
                                        chronicleSection.setTotalPhotos(resultChronicleSubSection.getTotalPhotos());
                                        intermadiateNewHostSection.addSection(chronicleSection);
                                        resultSubsectionsIterator.remove();
                                        break;
                                    }
                                }
                            }
                        }
                        intermadiateNewHostSection.addSections(resultHostSectionCopy.getSections());
                        resultYearChronicleBoardsCopy.remove(month);
                    }
                }
                // Months present in the new counts but never cached are added unchanged.
                for (Map.Entry<Integer, ChronicleBoardItem> monthEntry: resultYearChronicleBoardsCopy.entrySet()) {
                    intermadiateNewYearBoard.put(monthEntry.getKey(), monthEntry.getValue());
                }
            }
            for (Map.Entry<Integer, ConcurrentSkipListMap<Integer, ChronicleBoardItem>> yearEntry: result.entrySet()) {
                newChronicleBoard.put(yearEntry.getKey(), yearEntry.getValue());
            }
            chronicleBoard.clear();
            chronicleBoard.putAll(newChronicleBoard);
            legacyFullUpdate(sourceID, result);
        }

        /**
         * Brings the per-year CacheBoardItem[12] arrays in line with the new counts: years no
         * longer present are removed, existing month slots get the new model, new months get an
         * empty item list, and months that vanished are nulled. A cancellation in either loop
         * returns early and leaves the arrays partly updated.
         */
        private void legacyFullUpdate(final String sourceID, final ChronicleBoardResultMap result) {
            final DBCache cache = DBCache.getInstance();
            final CacheBoardResultMap board = cache.getCachedBoardItems(sourceID);
            // The result is copied into its own map for this pass, so later changes to the
            // returned result do not affect which years and months are applied here.
            final ChronicleBoardResultMap updatedCounterMap = new ChronicleBoardResultMap(result);

            // Removing through the key-set iterator drops the year's entry from the board map
            // without a concurrent-modification failure.
            for (final Iterator<Integer> existingBoardYearsIterator = board.keySet().iterator(); existingBoardYearsIterator.hasNext();) {
                Integer year = existingBoardYearsIterator.next();

                if (!updatedCounterMap.containsKey(year)) {
                    // Remove years that are no more valid
                    existingBoardYearsIterator.remove();
                }

                if (isCancelled()) {
                    // Quick exit if the task is cancelled
                    return;
                }
            }

            for (Integer year: updatedCounterMap.keySet()) {
                CacheBoardItem[] existedYearBoards = board.get(year);

                if (existedYearBoards != null) {
                    // update the existing months and clear the months that are no more present
                    ConcurrentSkipListMap<Integer, ChronicleBoardItem> updatedMonthSections = updatedCounterMap.get(year);

                    // Month slots that are not present in the new counts are cleared. Example:
                    // new months 2 and 5 clear slots 0–1, 3–4 and 6–11.
                    int lastIndex = 0;
                    // The month map is sorted by key, so months arrive in ascending order, which
                    // the gap filling below depends on.
                    for (Map.Entry<Integer, ChronicleBoardItem> updatedChronicleItem: updatedMonthSections.entrySet()) {
                        final int index = updatedChronicleItem.getKey();

                        CacheBoardItem existedYearBoard = existedYearBoards[index];
                        if (existedYearBoard != null) {
                            final int maxItems = existedYearBoard.getMaxItemsCount();
                            // setModel also replaces the max items count, but the cached item list
                            // has not been reloaded, so the old count is restored to keep it
                            // describing what the cache holds.
                            existedYearBoard.setModel(updatedChronicleItem.getValue());

                            // revert setting max items count, because we haven't loaded any items yet
                            existedYearBoard.setMaxItemsCount(maxItems);
                        } else {
                            existedYearBoards[index] = CacheBoardItem.create(updatedChronicleItem.getValue(), new ArrayList<>());
                        }

                        if (lastIndex < index) {
                            Arrays.fill(existedYearBoards, lastIndex, index, null);
                        }

                        lastIndex = index + 1;

                        if (isCancelled()) {
                            // Quick exit from the loop if the task is cancelled
                            return;
                        }
                    }
                    // Clears every slot after the last present month; if no months were present
                    // this nulls the whole year.
                    Arrays.fill(existedYearBoards, lastIndex, existedYearBoards.length, null);
                } else {
                    // no item with such year
                    CacheBoardItem[] items = new CacheBoardItem[12];
                    for (Map.Entry<Integer, ChronicleBoardItem> chronicleItem: updatedCounterMap.get(year).entrySet()) {
                        items[chronicleItem.getKey()] = CacheBoardItem.create(chronicleItem.getValue(), new ArrayList<>());
                    }

                    board.put(year, items);
                }

                if (isCancelled()) {
                    // Quick exit from the loop if the task is cancelled
                    break;
                }
            }
        }

        /**
         * The collection must hold at least one section, since the first element supplies year,
         * month and day. The sum covers all given sections, e.g. sub-sections with 3 and 4 photos
         * give a total of 7. The TreeSet keeps them in their natural order and drops any that
         * compare equal.
         */
        private ChronicleBoardItem getAggregatedBoardSection(Collection<BoardSection> sections) {
            int totalPhotosSum = 0;
            BoardSection tempSection = sections.iterator().next();

            for (BoardSection section: sections) {
                totalPhotosSum += section.getTotalPhotos();
            }

            return ChronicleBoardItem.create(new BoardSection(tempSection.getYear(), tempSection.getMonthIndex(),
                    tempSection.getDay(), totalPhotosSum), new TreeSet<BoardSection>(sections));
        }

        /**
         * Runs on the main thread, and only when the task was not cancelled.
         */
        @Override
        protected void onPostExecute(ChronicleBoardResultMap result) {
            super.onPostExecute(result);

            final DBCacheResultReceiver dbResultReceiver = container.getReceiver();

            if (dbResultReceiver != null) {
                // Inform the frontend about the result
                dbResultReceiver.onReceiveFinalResult(container, result);
            }

            // Emptying the map before work() makes isRunningOrPending false, so the rerun starts a
            // new task instead of flagging this finished one again.
            dbTasks.clear();

            if (container.shouldUpdate()) {
                // Request an update for the created container
                container.setShouldUpdate(false);

                if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                    Log.d(TAG, "An update for the source " + container.getSourceId() + " is required. We will now start a request for it");
                }

                // The same container is reused for the rerun, so its receiver, target and sections
                // carry over.
                DBCacheCountsFetcher.this.work(container);
            } else {
                // Without a pending rerun the container is no longer needed and is cleared.
                container.clear();
            }
        }

    }
}
