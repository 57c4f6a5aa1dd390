package com.brivelin.db;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.db.model.AlbumResultList;
import com.brivelin.db.model.BoardProgressResult;
import com.brivelin.db.model.BoardType;
import com.brivelin.db.model.CacheBoardResultMap;
import com.brivelin.db.model.ChronicleBoardResultMap;
import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.SourceResultList;
import com.brivelin.db.model.StatisticsResult;
import com.brivelin.lib.R;
import com.brivelin.model.BoardSection;
import com.brivelin.model.CacheBoardItem;
import com.brivelin.model.Label;
import com.brivelin.provider.BriveLinContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DBCache {
    private static final String TAG = DBCache.class.getSimpleName();

    public static final int NO_YEAR = 0;

    /**
     * The cache object is a singleton. It must be initiated
     * before its first use.
     */
    private static DBCache instance;

    /**
     * The object responsible for processing DB queries to get data
     * about the contents of a particular board.
     */
    private final DBCacheBoardFetcher boardItemsDBQuerier;

    /**
     * The object responsible for processing DB queries to get the quantity of
     * data about the contents of a particular board.
     */
    private final DBCacheCountsFetcher boardCountsDBQuerier;

    /**
     * The object responsible for processing DB-queries to get the album data.
     */
    private final DBCacheAlbumFetcher albumDBQuerier;

    /**
     * The object responsible for processing DB-queries to get the source data.
     */
    private final DBCacheSourceFetcher sourceDBQuerier;

    /**
     * The object responsible for processing DB-queries to get the statistics data.
     */
    private final DBCacheStatsFetcher statsDBQuerier;

    private DBCacheResultReceiver dbResultReceiver = new DBCacheResultReceiver() {
        @Override
        public void onReceiveFinalResult(Object object, DBResult result) {
            if (result instanceof ChronicleBoardResultMap) {
                BoardRequestParametersStorage request = (BoardRequestParametersStorage) object;
                BoardType boardType = request.getType();

                // A chronicle result holds only counters; when years are tracked and the type
                // loads items, the item fetch starts next and the board stays dirty until that
                // result arrives. Otherwise the counters are final and the target is marked loaded
                // here.
                if (DBCache.this.trackingYears.size() > 0 && !boardType.isLoadOnlyCounters()) {
                    DBCache.this.boardItemsDBQuerier.doWork(dbResultReceiver, boardType,
                            request.getSourceId(), request.getSections());
                } else {
                    changeCacheDirtyState(CacheType.BOARD, request.getTarget(), false);
                }
                // Listeners can show the items received so far while the items are still loading
                notifyListeners(CacheType.BOARD);
            } else if (result instanceof CacheBoardResultMap) {
                BoardRequestParametersStorage request = (BoardRequestParametersStorage) object;

                // The board flags are keyed by the request's own target, not the current
                // cacheTarget, so a result for a board that is no longer current still marks that
                // board as loaded.
                changeCacheDirtyState(CacheType.BOARD, request.getTarget(), false);
                notifyListeners(CacheType.BOARD);
            } else if (result instanceof AlbumResultList) {
                // Albums, sources and statistics are each kept under one fixed key, so a new
                // result replaces the old one rather than merging with it.
                albumCache.put(CacheType.ALBUMS, (AlbumResultList) result);
                changeCacheDirtyState(CacheType.ALBUMS, false);
                notifyListeners(CacheType.ALBUMS);
            } else if (result instanceof SourceResultList) {
                sourceCache.put(CacheType.SOURCES, (SourceResultList) result);
                changeCacheDirtyState(CacheType.SOURCES, false);
                notifyListeners(CacheType.SOURCES);
            } else if (result instanceof StatisticsResult) {
                // Statistics have no dirty flag; they are refetched on every Items change and the
                // latest result simply replaces the cached one.
                statsCache.put(CacheType.STATS, (StatisticsResult) result);
                notifyListeners(CacheType.STATS);
            }
        }

        @Override
        public void onReceiveProgressResult(Object object, DBResult result) {
            // Progress results only wake listeners; they do not touch the dirty flags, so the
            // board still counts as loading.
            if (result instanceof BoardProgressResult) {
                notifyListeners(CacheType.BOARD);
                Log.d(TAG, "Received board items progress: " + ((BoardProgressResult) result).getItems().size() + " items.");
            }
        }
    };

    /**
     * Enum of caches compatible with this cache engine.
     */
    public enum CacheType {
        /**
         * Album cache type.
         */
        ALBUMS,
        /**
         * Source (photo sources) cache type.
         */
        SOURCES,
        /**
         * Boards cache type.
         */
        BOARD,
        /**
         * All statistics data cache type.
         */
        STATS
    }

    /**
     * Lists of listeners interested in receiving notification
     * of the status of the cache of various types.
     */
    private ConcurrentHashMap<CacheType, CopyOnWriteArrayList<DBCacheOnUpdateListener>> listeners;

    /**
     * ContentObserver, which follows changes in Items content.
     */
    private final ContentObserver dbItemObserver;

    /**
     * ContentObserver, which controls the changes in the labels of content.
     */
    private final ContentObserver dbLabelObserver;

    /**
     * ContentObserver which controls changes in the photo sources.
     */
    private final ContentObserver dbSourceObserver;
    /**
     * ContentObserver which monitors changes in the content of statistics (Items table)
     */
    private final ContentObserver dbStatsObserver;

    /**
     * Chronicle cache of sections by source id.
     */
    private final ConcurrentHashMap<String, ChronicleBoardResultMap> chronicleCache;

    /**
     * Board cache of items by year, per source id.
     */
    private final ConcurrentHashMap<String, CacheBoardResultMap> boardCache;

    /**
     * The cache of albums (labels).
     */
    private final ConcurrentHashMap<CacheType, AlbumResultList> albumCache;

    /**
     * The cache of photo sources.
     */
    private final ConcurrentHashMap<CacheType, SourceResultList> sourceCache;

    /**
     * The cache of statistics data received from the DBCacheStatsFetcher
     */
    private final ConcurrentHashMap<CacheType, StatisticsResult> statsCache;

    /**
     * List containing the number of items
     * of the current maximums for different sections (year / month).
     */
    private final ConcurrentHashMap<BoardType, SparseIntArray> maxBoardItemsPerSection;

    /**
     * Rows per cell times columns of the chronicle grid, read from resources once in the
     * constructor.
     */
    private final int initialMaxItemsPerChronicleSection;

    private static final int INITIAL_MAX_ITEMS_PER_SECTION = 30;

    /**
     * TreeSet of years, for which it is necessary to keep up-to-date content
     */
    private final TreeSet<Integer> trackingYears;
    /**
     * Pair BoardType, sourceID
     * of the current board.
     */
    private Pair<BoardType, String> cacheTarget = null;

    /**
     * Cache dirty flags by type. Setting a flag to true starts
     * reloading of the corresponding cache.
     * <p>
     * The flag turns false as soon as the new data has been received.
     * <p>
     * In order to check the contents of the board for a certain
     * source id need to use the corresponding flags boardTypeCacheDirtyFlags.
     */
    private ConcurrentHashMap<CacheType, Boolean> collectionsCacheDirtyFlags;
    /**
     * Stores the updated years of boards by board type and source id
     *
     * @see com.brivelin.db.model.BoardType
     */
    private HashMap<BoardType, ConcurrentHashMap<String, TreeSet<Integer>>> boardTypeCacheDirtyFlags;

    /**
     * The observers run on observerHandler, so their dirty-flag changes and refetches start on
     * that handler's thread.
     */
    private DBCache(Context context, Handler observerHandler) {
        dbItemObserver = new ContentObserver(observerHandler) {
            @Override
            public void onChange(boolean selfChange) {
                // Uses cacheTarget as it is when the change arrives; while it is null all board
                // flags are still cleared, but no counters are refetched.
                changeCacheDirtyState(CacheType.BOARD, cacheTarget, true);
            }
        };

        dbLabelObserver = new ContentObserver(observerHandler) {
            @Override
            public void onChange(boolean selfChange) {
                changeCacheDirtyState(CacheType.ALBUMS, true);
            }
        };

        dbSourceObserver = new ContentObserver(observerHandler) {
            @Override
            public void onChange(boolean selfChange) {
                changeCacheDirtyState(CacheType.SOURCES, true);
            }
        };

        dbStatsObserver = new ContentObserver(observerHandler) {
            @Override
            public void onChange(boolean selfChange) {
                // Statistics are refetched on every change even when no STATS listener is
                // registered, unlike albums and sources.
                updateStatsItems();
            }
        };

        initListenersContainer();

        chronicleCache = new ConcurrentHashMap<String, ChronicleBoardResultMap>();
        boardCache = new ConcurrentHashMap<String, CacheBoardResultMap>();
        albumCache = new ConcurrentHashMap<CacheType, AlbumResultList>();
        sourceCache = new ConcurrentHashMap<CacheType, SourceResultList>();
        statsCache = new ConcurrentHashMap<CacheType, StatisticsResult>();
        maxBoardItemsPerSection = new ConcurrentHashMap<BoardType, SparseIntArray>();
        trackingYears = new TreeSet<Integer>();

        initDirtyFlags();

        boardItemsDBQuerier = new DBCacheBoardFetcher();
        boardCountsDBQuerier = new DBCacheCountsFetcher();
        albumDBQuerier = new DBCacheAlbumFetcher();
        sourceDBQuerier = new DBCacheSourceFetcher();
        statsDBQuerier = new DBCacheStatsFetcher();

        Resources res = context.getResources();
        int chronicleCellRowCount = res.getInteger(R.integer.chronicle_grid_row_per_cell);
        int chronicleCellColCount = res.getInteger(R.integer.chronicle_grid_num_columns);

        // The chronicle chunk equals one full grid cell, for example 2 rows by 3 columns gives 6
        // items.
        initialMaxItemsPerChronicleSection = chronicleCellRowCount * chronicleCellColCount;
    }

    /**
     * Set data
     *
     * @param target pair value as BoardType and sourceId
     */
    public void setCacheTarget(Pair<BoardType, String> target) {
        this.cacheTarget = target;
    }

    /**
     * Set data
     *
     * @param type     BoardType
     * @param sourceId source id
     */
    public void setTargetSource(BoardType type, String sourceId) {
        this.cacheTarget = new Pair<BoardType, String>(type, sourceId);
    }

    /**
     * Reset data
     */
    public void resetCacheTarget() {
        this.cacheTarget = null;
    }

    /**
     * Release all saved objects and reset dirty flags
     */
    public void releaseCacheObjects() {
        chronicleCache.clear();
        boardCache.clear();
        albumCache.clear();
        sourceCache.clear();

        // Every collection flag goes back to true and every board loses its loaded years, so the
        // next listener registration starts a fresh load. The stats cache and section limits are
        // kept.
        resetDirtyFlags();
    }

    /**
     * Initialise class singleton
     * Needs an application context
     *
     * @param context application context
     * @param handler handler
     */
    static final void init(Context context, Handler handler) {
        // Calling init again replaces the singleton without unregistering the old observers or
        // cancelling its fetchers; clearInstance does that.
        instance = new DBCache(context, handler);
    }

    /**
     * Initialise CacheType containers
     */
    private void initListenersContainer() {
        listeners = new ConcurrentHashMap<CacheType, CopyOnWriteArrayList<DBCacheOnUpdateListener>>();

        // Every CacheType gets its list here, so listeners.get(type) never returns null for the
        // lifetime of the instance.
        for (CacheType cacheType : CacheType.values()) {
            listeners.put(cacheType, new CopyOnWriteArrayList<DBCacheOnUpdateListener>());
        }
    }

    /**
     * Initialising flags
     */
    private void initDirtyFlags() {
        this.boardTypeCacheDirtyFlags = new HashMap<BoardType, ConcurrentHashMap<String, TreeSet<Integer>>>();
        this.collectionsCacheDirtyFlags = new ConcurrentHashMap<CacheType, Boolean>();

        this.resetDirtyFlags();
    }

    /**
     * The flag is reset (reinitialization)
     */
    private void resetDirtyFlags() {
        // Each BoardType gets an empty map of source id to loaded years; an empty or missing entry
        // means nothing is loaded.
        for (BoardType bt : BoardType.values()) {
            boardTypeCacheDirtyFlags.put(bt, new ConcurrentHashMap<String, TreeSet<Integer>>());
        }

        for (CacheType ct : CacheType.values()) {
            // All collections start dirty, so the first listener of each type triggers a load.
            collectionsCacheDirtyFlags.put(ct, true);
        }
    }

    /**
     * Updating flags
     * Set for the given CacheType without a board target
     *
     * @param cacheType CacheType
     * @param isDirty   flag value
     */
    private void changeCacheDirtyState(CacheType cacheType, boolean isDirty) {
        changeCacheDirtyState(cacheType, null, isDirty);
    }

    /**
     * Flags update
     * Set for the given CacheType or, for boards, the given target
     *
     * @param cacheType   CacheType
     * @param cacheTarget Pair - BoardType and sourceId
     * @param isDirty     flag value
     */
    private void changeCacheDirtyState(CacheType cacheType, Pair<BoardType, String> cacheTarget, boolean isDirty) {
        // For boards, a dirty flag means the source has no loaded years; making it clean records
        // the currently tracked years as loaded.
        TreeSet<Integer> updatedYears = null;

        switch (cacheType) {
            case ALBUMS:
                collectionsCacheDirtyFlags.put(CacheType.ALBUMS, isDirty);
                if (isDirty) {
                    // Marking albums dirty starts the reload right away; it only runs if an ALBUMS
                    // listener is registered.
                    updateAlbumItems();
                }
                break;
            case SOURCES:
                collectionsCacheDirtyFlags.put(CacheType.SOURCES, isDirty);
                if (isDirty) {
                    updateSourceItems();
                }
                break;
            case BOARD:
                if (isDirty) {
                    // Any Items change invalidates every board of every type and source, not only
                    // the current target.
                    for (BoardType boardType : BoardType.values()) {
                        ConcurrentHashMap<String, TreeSet<Integer>> targetTypeDirtyFlags = boardTypeCacheDirtyFlags.get(boardType);
                        targetTypeDirtyFlags.clear();
                    }

                    if (cacheTarget != null) {
                        // A reload starts with the counters; the items follow from the chronicle
                        // result handler once the counters arrive.
                        updateBoardItemCounters();
                    }
                } else {
                    if (cacheTarget != null) {
                        updatedYears = boardTypeCacheDirtyFlags.get(cacheTarget.first).get(cacheTarget.second);

                        if (updatedYears == null) {
                            updatedYears = new TreeSet<Integer>();
                            boardTypeCacheDirtyFlags.get(cacheTarget.first).put(cacheTarget.second, updatedYears);
                        }
                        // The years that were tracked when the result arrived count as loaded; a
                        // year added later stays unloaded until another fetch.
                        updatedYears.addAll(trackingYears);
                    } else {
                        Log.w(TAG, "Attention! Request to update the cache without a specified target");
                    }
                }
                break;
        }
    }

    /**
     * Registers the cache ContentObservers
     */
    public void startObserving() {
        ContentResolver cr = BriveLinApplication.getInstance().getContentResolver();
        // Items
        cr.registerContentObserver(BriveLinContract.Items.CONTENT_URI_UPDATE, false, dbItemObserver);
        // Labels
        cr.registerContentObserver(BriveLinContract.Labels.CONTENT_URI_UPDATE, false, dbLabelObserver);
        // Sources
        cr.registerContentObserver(BriveLinContract.Sources.CONTENT_URI_UPDATE, false, dbSourceObserver);
        // Statistics
        cr.registerContentObserver(BriveLinContract.Items.CONTENT_URI_UPDATE, false, dbStatsObserver);
        // Observers may have missed changes while unregistered, so all caches are treated as stale
        // again.
        this.resetDirtyFlags();
        // Initial statistics data fetch
        updateStatsItems();
    }

    /**
     * Unregisters the cache ContentObservers
     */
    public void stopObserving() {
        ContentResolver cr = BriveLinApplication.getInstance().getContentResolver();
        cr.unregisterContentObserver(dbItemObserver);
        cr.unregisterContentObserver(dbLabelObserver);
        cr.unregisterContentObserver(dbSourceObserver);
        cr.unregisterContentObserver(dbStatsObserver);
    }

    /**
     * It returns cache object singleton
     *
     * @return cache object singleton
     */
    static DBCache getInstance() throws IllegalStateException {
        if (instance == null) {
            throw new IllegalStateException("Call DBCache.getInstance before DBCache.init!");
        }
        return instance;
    }

    void clearInstance() {
        // Observers are removed before the fetchers are cancelled, so a late content change cannot
        // start a new fetch during teardown.
        stopObserving();
        boardItemsDBQuerier.cancel();
        boardCountsDBQuerier.cancel();
        albumDBQuerier.cancel();
        sourceDBQuerier.cancel();
        statsDBQuerier.cancel();

        resetListeners();
        releaseCacheObjects();
        // The singleton reference is kept; this instance can be used again after startObserving.
        trackingYears.clear();
    }

    /**
     * It clears listener elements
     */
    private void resetListeners() {
        for (CacheType listenersType : CacheType.values()) {
            listeners.get(listenersType).clear();
        }
    }

    /**
     * It sets the maximum number of items to show in a section
     *
     * @param type      BoardType
     * @param itemCount int value for updating
     * @param section   encoded date of the section
     */
    private void setMaxItemCount(BoardType type, int itemCount, int section) {
        SparseIntArray maxMap = maxBoardItemsPerSection.get(type);

        if (maxMap == null) {
            maxMap = new SparseIntArray();
            maxBoardItemsPerSection.put(type, maxMap);
        }

        maxMap.put(section, itemCount);
    }

    /**
     * The method calls the function of requesting additional items.
     *
     * @param type                  BoardType
     * @param additionalItemsNumber number of items to add to the section limit
     * @param currentSection        current Section object
     * @return if data loaded return true, otherwise false
     */
    public boolean requestAdditionalItemsForSection(BoardType type, int additionalItemsNumber, BoardSection currentSection) {
        return requestAdditionalItemsForSection(type, additionalItemsNumber, currentSection, false);
    }

    /**
     * The method calls the function of requesting additional items,
     * using the chunk size of the board type.
     *
     * @param type               BoardType
     * @param currentSection     current Section object
     * @param updateMaxCountNow  whether to set the new limit on the section immediately
     * @return return execute method requestAdditionalItemsForSection
     */
    public boolean requestAdditionalItemsForSection(BoardType type, BoardSection currentSection, boolean updateMaxCountNow) {
        return requestAdditionalItemsForSection(type, getItemsChunkSize(type), currentSection, updateMaxCountNow);
    }

    /**
     * Requests additional items from a section board
     *
     * @param type                  Board type
     * @param additionalItemsNumber number of items to add to the section limit
     * @param currentSection        current Section object
     * @param updateMaxCountNow     whether to set the new limit on the section immediately
     * @return true if the limit on the screen has increased, otherwise false
     */
    public boolean requestAdditionalItemsForSection(BoardType type, int additionalItemsNumber, BoardSection currentSection, boolean updateMaxCountNow) {
        boolean result = false;

        int section = currentSection.getDateEncoded();
        int maxCount = getMaxItemsCount(type, section);

        // The limit only grows while it is below the section's photo total; a fully shown section
        // returns false and starts no fetch.
        if (maxCount < currentSection.getTotalPhotos()) {
            int newMaxCount = maxCount + additionalItemsNumber;
            setMaxItemCount(type, newMaxCount, section);

            // Without updateMaxCountNow the section object keeps its old limit and only the cached
            // limit used by later fetches grows.
            if (updateMaxCountNow) {
                currentSection.setMaxItemsCount(newMaxCount);
            }
            updateBoardItems(currentSection);
            result = true;
        }
        return result;
    }

    /**
     * Maximum number of items for a section
     *
     * @param type    BoardType
     * @param section encoded date of the section
     * @return the maximum number of items for the section
     */
    public int getMaxItemsCount(BoardType type, int section) {
        SparseIntArray maxMap = maxBoardItemsPerSection.get(type);

        if (maxMap == null) {
            maxMap = new SparseIntArray();
            maxBoardItemsPerSection.put(type, maxMap);
        }

        // -1 marks a section without a stored limit; a stored limit is always returned as it is.
        int maxCount = maxMap.get(section, -1);

        if (-1 == maxCount) {
            maxCount = getItemsChunkSize(type);
            switch (type) {
                case CHRONICLE: {
                    // A new chronicle section shows one item less than a full cell, for example 6
                    // - 1 = 5, and later chunks add full cells, giving 11, 17 and so on.
                    maxCount--;
                    break;
                }
            }
        }
        return maxCount;
    }

    /**
     * Returns the size of the chunks produced by the lazy loading.
     *
     * @param type    BoardType
     * @return the size of the chunks
     */
    public int getItemsChunkSize(BoardType type) {
        switch (type) {
            case CHRONICLE:
                return initialMaxItemsPerChronicleSection;

            default:
                return INITIAL_MAX_ITEMS_PER_SECTION;
        }
    }

    /**
     * Check data cacheTarget
     */
    private void checkCacheTarget() {
        if (cacheTarget == null) {
            throw new IllegalStateException("No data has been provided. Please set a target source for a current board.");
        }
    }

    /**
     * Update board item counters
     */
    void updateBoardItemCounters() {
        // Counters are fetched only while a BOARD listener exists; the board stays dirty until one
        // registers.
        if (listeners.get(CacheType.BOARD).size() > 0) {
            // Throws IllegalStateException when no target is set.
            checkCacheTarget();
            boardCountsDBQuerier.doWork(dbResultReceiver, cacheTarget.first, cacheTarget.second, new BoardSection[0]);
        }
    }

    /**
     * Update items cache for all sections
     */
    private void updateBoardItems() {
        updateBoardItems(new BoardSection[0]);
    }

    /**
     * Update items cache for the given section
     */
    private void updateBoardItems(BoardSection currentSection) {
        // A null section is turned into an empty array, which requests all sections.
        updateBoardItems(currentSection != null ? new BoardSection[]{currentSection} : new BoardSection[0]);
    }

    /**
     * Update items in sections cache
     *
     * @param sections sections to update
     */
    private void updateBoardItems(BoardSection[] sections) {
        if (listeners.get(CacheType.BOARD).size() > 0) {
            checkCacheTarget();
            // Counter-only board types have nothing more to load, so the board is marked loaded
            // directly and listeners are told at once.
            if (!cacheTarget.first.isLoadOnlyCounters()) {
                boardItemsDBQuerier.doWork(dbResultReceiver, cacheTarget.first, cacheTarget.second, sections);
            } else {
                changeCacheDirtyState(CacheType.BOARD, cacheTarget, false);
                notifyListeners(CacheType.BOARD);
            }
        }
    }

    /**
     * It returns the current cache of chronicle sections
     *
     * @param sourceId source id
     * @return the current cache of items
     */
    public ChronicleBoardResultMap getCachedChronicleSections(String sourceId) {
        ChronicleBoardResultMap chronicleItemResults = chronicleCache.get(sourceId);

        if (chronicleItemResults == null) {
            // The map is created with a reverse-order comparator, so sections are ordered from the
            // newest down.
            chronicleItemResults = new ChronicleBoardResultMap(Collections.reverseOrder());
            chronicleCache.put(sourceId, chronicleItemResults);
        }
        return chronicleItemResults;
    }

    /**
     * It returns the current cache of board items
     *
     * @param sourceId source id
     * @return the current cache of items
     */
    public CacheBoardResultMap getCachedBoardItems(String sourceId) {
        CacheBoardResultMap setCacheResultMap = boardCache.get(sourceId);

        if (setCacheResultMap == null) {
            // Years are kept newest first, so the first key is the latest cached year.
            setCacheResultMap = new CacheBoardResultMap(Collections.<Integer>reverseOrder());
            boardCache.put(sourceId, setCacheResultMap);
        }
        return setCacheResultMap;
    }

    /**
     * It returns the current simple cache of items
     *
     * @param sourceId source id
     * @param year     year, or NO_YEAR for all years
     * @return cloned cached items
     */
    public CacheBoardItem[] getCachedBoardItems(String sourceId, int year) {
        LinkedList<CacheBoardItem> result = new LinkedList<CacheBoardItem>();
        CacheBoardItem[] yearResult;
        CacheBoardResultMap yearMap = getCachedBoardItems(sourceId);

        if (year == NO_YEAR) {
            for (Integer existingYear : yearMap.keySet()) {
                yearResult = yearMap.get(existingYear);
                // Each year's array is read from the end and null slots are skipped, so items come
                // out in reverse array order.
                for (int i = yearResult.length - 1; i >= 0; i--) {
                    if (yearResult[i] != null) {
                        result.add(yearResult[i]);
                    }
                }
            }
        } else {
            yearResult = yearMap.get(year);

            if (yearResult != null) {
                for (int i = yearResult.length - 1; i >= 0; i--) {
                    if (yearResult[i] != null) {
                        result.add(yearResult[i]);
                    }
                }
            }
        }
        // Callers get clones, so changes to the returned items do not reach the cache.
        return toArrayOfClonedBoardItems(result);
    }

    private CacheBoardItem[] toArrayOfClonedBoardItems(LinkedList<CacheBoardItem> items) {
        CacheBoardItem[] result = new CacheBoardItem[items.size()];
        for (int i = 0, count = result.length; i < count; i++) {
            // LinkedList.get(i) walks the list, so this loop takes quadratic time for large lists.
            result[i] = (CacheBoardItem)items.get(i).clone();
        }

        return result;
    }

    /**
     * Get list of cached years
     *
     * @param sourceId source id
     * @return list of cached years
     */
    public ArrayList<Integer> getCachedBoardYears(String sourceId) {
        CacheBoardResultMap yearResult = getCachedBoardItems(sourceId);

        return new ArrayList<Integer>(yearResult.keySet());
    }

    public List<Integer> getCachedBoardPhotoCounters(String sourceId) {
        CacheBoardResultMap yearResult = getCachedBoardItems(sourceId);

        List<Integer> yearCountsList = new LinkedList<Integer>();

        // Each count is the sum of getTotalPhotos over the year's non-null items, in the same
        // newest-first order as getCachedBoardYears.
        for (Integer year : getCachedBoardYears(sourceId)) {
            int yearCount = 0;
            for (CacheBoardItem item : yearResult.get(year)) {
                if (item != null) {
                    yearCount += item.getTotalPhotos();
                }
            }
            yearCountsList.add(yearCount);
        }

        return yearCountsList;
    }

    /**
     * Get the items of the latest cached year
     *
     * @param sourceId source id
     * @return items of the latest cached year
     */
    public CacheBoardItem[] getBoardWithLatestPhotos(String sourceId) {
        ArrayList<Integer> yearResults = getCachedBoardYears(sourceId);

        // Index 0 is the newest year because the year map sorts in reverse order; with no years an
        // empty array is returned.
        return yearResults.size() > 0 ? getCachedBoardItems(sourceId, yearResults.get(0)) : new CacheBoardItem[0];
    }

    /**
     * Update all album cache items.
     */
    public void updateAlbumItems() {
        if (listeners.get(CacheType.ALBUMS).size() > 0) {
            albumDBQuerier.doWork(dbResultReceiver);
        }
    }

    /**
     * It returns the current album cache objects
     *
     * @return the current album cache objects
     */
    public AlbumResultList getCachedAlbumItems() {
        AlbumResultList albumItemResults = albumCache.get(CacheType.ALBUMS);

        if (albumItemResults == null) {
            albumItemResults = new AlbumResultList();
            albumCache.put(CacheType.ALBUMS, albumItemResults);
        }
        return albumItemResults;
    }

    /**
     * Get current statistics cache
     *
     * @return current statistics cache
     */
    public StatisticsResult getCachedStatsItems() {
        StatisticsResult sourceItemResults = statsCache.get(CacheType.STATS);

        if (sourceItemResults == null) {
            sourceItemResults = new StatisticsResult();
            statsCache.put(CacheType.STATS, sourceItemResults);
        }

        return sourceItemResults;
    }

    /**
     * Update statistics object
     */
    void updateStatsItems() {
        statsDBQuerier.doWork(dbResultReceiver);
    }

    /**
     * Get album id by name
     *
     * @param label name album
     * @return id or -1
     */
    public long getIdLabelByName(final String label) {
        long id = -1;
        // Returns -1 if no album list is cached yet; the match ignores case and
        // returns the first id found, or -1.
        AlbumResultList albums = albumCache.get(CacheType.ALBUMS);
        if (albums == null) {
            return id;
        }
        for (Label item : albums) {
            if (item.label.equalsIgnoreCase(label)) {
                id = item.getId();
                break;
            }
        }
        return id;
    }

    /**
     * Update photo source
     */
    public void updateSourceItems() {
        if (listeners.get(CacheType.SOURCES).size() > 0) {
            sourceDBQuerier.doWork(dbResultReceiver);
        }
    }

    /**
     * It returns the current source cache objects
     *
     * @return the current source cache objects
     */
    public SourceResultList getCachedSourceItems() {
        SourceResultList sourceItemResults = sourceCache.get(CacheType.SOURCES);

        if (sourceItemResults == null) {
            sourceItemResults = new SourceResultList();
            sourceCache.put(CacheType.SOURCES, sourceItemResults);
        }
        return sourceItemResults;
    }

    /**
     * Add listener
     *
     * @param listenersType    CacheType list listener
     * @param updateListener current DBCacheOnUpdateListener
     */
    public void addUpdateListener(CacheType listenersType, DBCacheOnUpdateListener updateListener) {
        CopyOnWriteArrayList<DBCacheOnUpdateListener> listDBCacheOnUpdateListener = listeners.get(listenersType);
        // A listener that is already registered is not added twice and does not trigger another
        // load.
        if (!listDBCacheOnUpdateListener.contains(updateListener)) {
            listDBCacheOnUpdateListener.add(updateListener);
            // Registering a listener is what starts a pending load, because the update methods
            // skip fetching while no listener exists.
            updateDirtyCache(listenersType);
        }
    }

    /**
     * If you have any unloaded items, it starts their download
     *
     * @param cacheType current CacheType
     */
    private void updateDirtyCache(CacheType cacheType) {
        switch (cacheType) {
            case ALBUMS: {
                Boolean isDirty = collectionsCacheDirtyFlags.get(cacheType);
                // Auto-unboxing: the flag is never null here because every CacheType is put in
                // resetDirtyFlags.
                if (isDirty) {
                    updateAlbumItems();
                }
                break;
            }
            case SOURCES: {
                Boolean isDirty = collectionsCacheDirtyFlags.get(cacheType);
                if (isDirty) {
                    updateSourceItems();
                }
                break;
            }
            case BOARD: {
                // Registering a BOARD listener without a target throws IllegalStateException,
                // after the listener has already been added.
                checkCacheTarget();
                ConcurrentHashMap<String, TreeSet<Integer>> updatedYearsByBT = boardTypeCacheDirtyFlags.get(cacheTarget.first);
                TreeSet<Integer> updatedYears = updatedYearsByBT.get(cacheTarget.second);

                // An empty set is stored first, so the target is marked known but still has no
                // loaded years.
                if (updatedYears == null) {
                    updatedYearsByBT.put(cacheTarget.second, new TreeSet<Integer>());
                    updateBoardItemCounters();
                } else if (!updatedYears.containsAll(trackingYears)) {
                    updateBoardItemCounters();
                }
                break;
            }
        }
    }

    /**
     * It removes the listener
     *
     * @param listenersType    CacheType list listener
     * @param updateListener current DBCacheOnUpdateListener
     */
    public void removeUpdateListener(CacheType listenersType, DBCacheOnUpdateListener updateListener) {
        CopyOnWriteArrayList<DBCacheOnUpdateListener> listDBCacheOnUpdateListener = listeners.get(listenersType);
        if (listDBCacheOnUpdateListener.contains(updateListener)) {
            listDBCacheOnUpdateListener.remove(updateListener);
        }
    }

    /**
     * It sends notification of changes to listeners of corresponding types
     */
    protected void notifyListeners(CacheType cacheType) {
        Log.i(TAG, "The DB cache has been updated. Let's notify the " + listeners.get(cacheType).size() + " listeners");
        CopyOnWriteArrayList<DBCacheOnUpdateListener> listenerList = listeners.get(cacheType);
        for (DBCacheOnUpdateListener listener : listenerList) {
            if (listener != null) {
                listener.onUpdate();
            }
        }
    }

    /**
     * Check cache board status
     *
     * @param targetSource pair of BoardType (first) and sourceId (second)
     * @param year         year
     * @return if cache loaded return true, otherwise false
     */
    public boolean isBoardCacheLoaded(Pair<BoardType, String> targetSource, int year) {
        // Returns false for a year that is not loaded and for a board or source that was never
        // loaded.
        ConcurrentHashMap<String, TreeSet<Integer>> sourceIdDirtyFlags = boardTypeCacheDirtyFlags.get(targetSource.first);
        TreeSet<Integer> cacheDirtyFlags = sourceIdDirtyFlags == null ? null : sourceIdDirtyFlags.get(targetSource.second);
        return cacheDirtyFlags == null ? false : cacheDirtyFlags.contains(year);
    }


    /**
     * It adds a tracking year to trackingYears
     *
     * @param year int value
     * @return true if the year has been added, otherwise false
     */
    public boolean addTrackingYear(int year) {
        // A target must be set before a year can be tracked; without one this throws
        // IllegalStateException.
        checkCacheTarget();
        boolean isAdded = trackingYears.add(year);
        if (isAdded) {
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.d(TAG, "Added year to the track down list: " + year);
            }

            // Only a newly added year can be missing from the loaded set, so only then are the
            // items fetched; a duplicate year changes nothing.
            updateDirtySectionsCache(false);
        }
        return isAdded;
    }

    /**
     * Update items cache
     */
    private void updateDirtySectionsCache(boolean updateCounters) {
        checkCacheTarget();
        ConcurrentHashMap<String, TreeSet<Integer>> updatedYearsByBT = boardTypeCacheDirtyFlags.get(cacheTarget.first);
        TreeSet<Integer> updatedYears = updatedYearsByBT.get(cacheTarget.second);

        if (updatedYears == null) {
            updatedYears = new TreeSet<Integer>();
            updatedYearsByBT.put(cacheTarget.second, updatedYears);
        }

        if (!updatedYears.containsAll(trackingYears)) {
            if (updateCounters) {
                updateBoardItemCounters();
            } else {
                updateBoardItems();
            }
        }
    }

    /**
     * It removes a tracking year from trackingYears
     *
     * @param year int value
     * @return true if the year has been removed, otherwise false
     */
    public boolean removeTrackingYear(int year) {
        boolean result = false;

        // The assignment inside the condition is on purpose; result holds whether the year was
        // removed. Removing a year starts no fetch and keeps its loaded flag.
        if (result = trackingYears.remove(year)) {
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.d(TAG, "Removed year from the track down list: " + year);
            }
        }

        return result;
    }

    /**
     * @return trackingYears TreeSet
     */
    Set<Integer> getTrackingYears() {
        // Returns the live set, not a copy; changes made through it bypass the loading done by
        // addTrackingYear.
        return trackingYears;
    }
}
