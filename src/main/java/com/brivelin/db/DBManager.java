package com.brivelin.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Pair;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.model.AlbumResultList;
import com.brivelin.db.model.BatchResultList;
import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.IdResultList;
import com.brivelin.db.model.ItemResultList;
import com.brivelin.db.model.ItemSyncStateResultList;
import com.brivelin.db.model.SourceResultList;
import com.brivelin.db.model.StatisticsResult;
import com.brivelin.model.BoardSection;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Label;
import com.brivelin.model.Skeleton;
import com.brivelin.model.StatisticsCounter;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.utils.Lists;
import com.brivelin.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class to access the database elements. Queries are run asynchronously and their results are
 * delivered to a {@link DBResultReceiver}.
 */
public class DBManager {
    
    private static DBManager instance = null;
    private static final String TAG = DBManager.class.getSimpleName();

    private DBManager() {}
    
    /**
     * Create the DBManager instance and initialize the database cache.
     */
    public static final void init(Context appContext, Handler mainThreadHandler) {
        // The instance is replaced on every call, and the cache is initialised right after.
        // getInstance fails until this has run.
        instance = new DBManager();
        DBCache.init(appContext, mainThreadHandler);
    }
    
    /**
     * Start observing the database to look for changes. If there is one, we invalidate the cache
     * state.
     */
    public void startObservingDatabase() {
        DBCache.getInstance().startObserving();
    }

    /**
     * Stop observing the database. When it is not used anymore!
     */
    public void stopObservingDatabase() {
        DBCache.getInstance().stopObserving();
    }
    
    /**
     * Retrieve the instance of the DBManager. This retrieves an instance that has been previously
     * initialized. If there is not an instance, it will throw an IllegalStateException.
     * 
     * @return the initialized DBManager
     */
    public static DBManager getInstance() throws IllegalStateException {
        // Any call made before init throws an exception instead of returning null.
        if (instance != null) return instance;
        else throw new IllegalStateException(
                "Call DBManager.getInstance before DBManager.init!");
    }
    
    /**
     * @return the Database cache object.
     */
    public DBCache getDBCache() {
        return DBCache.getInstance();
    }

    /**
     * Clear the database cache instance.
     */
    public static void clear() {
        // This goes through DBCache's own singleton, so it works even if the DBManager instance is
        // null.
        DBCache.getInstance().clearInstance();
    }
    
    /**
     * Fetch albums for a specific item in the database and deliver a result when these are
     * loaded
     * 
     * @param itemId The id of the selected item
     * @param result The receiver to deliver the bulk of labels linked with it
     */
    public void fetchAlbumsForItem(final long itemId, final DBResultReceiver result) {
        final ParameterStorage parameterStorage = new ParameterStorage(
                BriveLinContract.LabelItems.CONTENT_URI);
        parameterStorage.projection = null;
        parameterStorage.selectionArgs = new String[] {String.valueOf(itemId)};
        parameterStorage.selection = "label_item_id=?";
        parameterStorage.sort = "_id DESC";
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<AlbumResultList>() {
            
            @Override
            public void onResult(AlbumResultList resultList) {
                result.onReceiveResult(resultList);
                // Parameters are cleared only after the receiver has consumed the result, since
                // the querier reads them until delivery.
                parameterStorage.clear();
            }
        };

        // The query runs asynchronously, and the receiver is called later from the querier's
        // result delivery.
        new LabelsDBQuerier(parameterStorage).execute();

    }
    
    /**
     * Fetch sources for a specific item in the database and deliver a result when these are
     * loaded
     * 
     * @param itemId The id of the selected item
     * @param result The receiver to deliver the bulk of sources linked with it
     */
    public void fetchSourcesForItem(final long itemId, final DBResultReceiver result) {
        final ParameterStorage parameterStorage = new ParameterStorage(
                BriveLinContract.SourceItems.CONTENT_URI);
        parameterStorage.projection = null;
        parameterStorage.selectionArgs = new String[] {String.valueOf(itemId)};
        parameterStorage.selection = "source_item_id=?";
        parameterStorage.sort = "_id DESC";
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<SourceResultList>() {

            @Override
            public void onResult(SourceResultList resultList) {
                result.onReceiveResult(resultList);
                parameterStorage.clear();
            }
        };
        new SourcesDBQuerier(parameterStorage).execute();
    }
    
    /**
     * This is a convenience wrapper that applies a single (from, to) pair as a one-operation
     * batch.
     */
    public void updateSyncStateForAll(final ItemSyncState fromState, final ItemSyncState toState, final Runnable callback) {
        updateSyncStateForAll(Arrays.asList(new Pair<ItemSyncState, ItemSyncState>(fromState, toState)), callback);
    }
    
    /**
     * Replace items in the DB, that match fromState sync state to the toState sync state
     * 
     * @param fromToSyncStatesList The pairs of (fromState, toState) to apply in the database
     * @param callback running when the operation is done (regardless of the result)
     */
    public void updateSyncStateForAll(final List<Pair<ItemSyncState, ItemSyncState>> fromToSyncStatesList, final Runnable callback) {
        final BatchParameterStorage.Builder builder = new BatchParameterStorage.Builder(BriveLinContract.Items.CONTENT_URI);
        for (Pair<ItemSyncState, ItemSyncState> statePair : fromToSyncStatesList) {
            // Each pair becomes its own update operation in one batch, applied in list order. For
            // example, if one pair maps A to B and a later pair maps B to C, rows that start in A
            // are moved to B and then to C by the later operation.
            builder.addUpdateOperation("item_state_upload=?", new String[] {String.valueOf(statePair.first.getId())}, "item_state_upload", String.valueOf(statePair.second.getId()));
        }
        builder.setListener(new ParameterStorage.ResultDeliverer<BatchResultList>() {
            
            @Override
            public void onResult(BatchResultList result) {
                // The size of the batch result is logged as the affected item count.
                int affected = result.size();
                if (affected > 0) {
                    Log.d(TAG, "There are "+affected+" items updated.");
                    final BriveLinApplication app = BriveLinApplication.getInstance();
                    // The application instance may be null here, and if so notification is
                    // skipped. The callback still runs either way.
                    if (app != null) {
                        final ContentResolver resolver = app.getContentResolver();
                        // The "false" argument means the change is not pushed to the sync adapter.
                        // Observers of CONTENT_URI_UPDATE, such as the cache observer, pick up the
                        // change.
                        resolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
                    }
                } else {
                    Log.v(TAG, "There were no items updated");
                }
                // The callback runs whether or not any rows changed, and only after any change
                // notification has been sent.
                if (callback != null) callback.run();
            }
        });

        new AsyncDBBatchApplier(builder.build()).execute();
    }
    
    /**
     * Build an update of the sync state of a bulk of items, applying the state passed as parameter;
     * 
     * @param itemsToUpdate the list of items to be updated. The items are selected by the
     *                      item id field with a batch SQL selection argument;
     * @param toState to SyncState that has to be set.
     */
    public void updateSyncState(final List<Item> itemsToUpdate, final ItemSyncState toState) {
        if (itemsToUpdate == null || itemsToUpdate.size() == 0) return;

        final StringBuilder sb = new StringBuilder("item_id IN(");
        for (Item item : itemsToUpdate) {
            sb.append(String.valueOf(item.itemId)).append(", ");
        }
        final int length = sb.length();
        // Removes the trailing ", " left by the loop. The early return guarantees at least one
        // item, so the builder holds at least "item_id IN(x, " and length-2 is always valid. For
        // example, ids 3 and 7 give "item_id IN(3, 7)".
        if (length > 0) sb.delete(length-2, length);
        sb.append(")");
        
        final BatchParameterStorage.Builder builder = new BatchParameterStorage.Builder(BriveLinContract.Items.CONTENT_URI);
        builder.addUpdateOperation(sb.toString(), null, "item_state_upload", 
                String.valueOf(toState.getId()));
        new AsyncDBBatchApplier(builder.build()).execute();
    }
    
    /**
     * Mark the selected items as deleted in the DB.
     */
    public void deleteItems(final ItemResultList selectedItems) {
        // An empty list returns at once, so no "IN ()" selection is ever built. A null list throws
        // NullPointerException.
        if (selectedItems.size() == 0) return;
        final List<Long> selectedItemsLocalDbIds = new ArrayList<Long>();
        for (Item item : selectedItems) {
            selectedItemsLocalDbIds.add(item.localDbID);
        }
        final ParameterStorage parameterStorage = new ParameterStorage(BriveLinContract.Items.CONTENT_URI);
        // Items are only flagged with item_deleted=1, not removed. Queries such as
        // getNeighborItems and getChronicleLoader filter on item_deleted=0.
        parameterStorage.selection = "items._id IN (" + Utils.getSelectionString(selectedItemsLocalDbIds) + ")";
        
        final ContentValues values = new ContentValues();
        values.put("item_deleted", 1);
        parameterStorage.contentValues = values;
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<com.brivelin.db.model.Number>() {
            
            @Override
            public void onResult(com.brivelin.db.model.Number result) {
                final int number = result.getNumber();
                if (number > 0) {
                    final BriveLinApplication app = BriveLinApplication.getInstance();
                    // The application instance is used without a null check, unlike in
                    // updateSyncStateForAll.
                    final ContentResolver contentResolver = app.getContentResolver();
                    contentResolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
                } else if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                    Log.v(TAG, "No items were marked as deleted.");
                }
                parameterStorage.clear();
            }
        };
        new AsyncDBUpdater(parameterStorage).execute();
    }
    
    /**
     * Delete a bulk of items from a label on the DB if the items are selected. if not, then it is
     * ignored
     * 
     * @param selectedLabelId The label from which the items have to be deleted!
     */
    public void deleteItemsFromLabel(final ItemResultList selectedItems, final String selectedLabelId) {
        // This selects by itemId (label_item_id), not by localDbID as deleteItems does.
        if (selectedItems.size() == 0) return;
        final List<Long> selectedItemsIds = new ArrayList<Long>();
        for (Item item : selectedItems) {
            selectedItemsIds.add(item.itemId);
        }
        final ParameterStorage parameterStorage = new ParameterStorage(BriveLinContract.LabelItems.CONTENT_URI);
        // The item ids are placed directly into the SQL text, while the label id is passed as a
        // bound argument.
        parameterStorage.selection = "label_item_id IN (" + Utils.getSelectionString(selectedItemsIds) + ") AND "+
        "label_id=?";
        parameterStorage.selectionArgs = new String[]{selectedLabelId};
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<com.brivelin.db.model.Number>() {
            
            @Override
            public void onResult(com.brivelin.db.model.Number result) {
                final int number = result.getNumber();
                if (number > 0) {
                    final BriveLinApplication app = BriveLinApplication.getInstance();
                    final ContentResolver contentResolver = app.getContentResolver();
                    contentResolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
                } else if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                    Log.v(TAG, "No items were deleted.");
                }
                parameterStorage.clear();
            }
        };
        new AsyncDBDeleter(parameterStorage).execute();
    }
    
    /**
     * Delete a list of labels that are selected
     * 
     * @param selectedlabelIDs The list of labels to be deleted
     */
    public void deleteLabels(final List<Long> selectedlabelIDs) {
        // An empty id list returns early so that no empty "IN ()" clause is sent.
        if (selectedlabelIDs.size() == 0) return;
        final ParameterStorage parameterStorage = new ParameterStorage(BriveLinContract.Labels.CONTENT_URI);
        parameterStorage.selection = "label_id IN (" +
                Utils.getSelectionString(selectedlabelIDs) + ")";
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<com.brivelin.db.model.Number>() {
            
            @Override
            public void onResult(com.brivelin.db.model.Number result) {
                final int number = result.getNumber();
                if (number > 0) {
                    final BriveLinApplication app = BriveLinApplication.getInstance();
                    final ContentResolver contentResolver = app.getContentResolver();
                    contentResolver.notifyChange(BriveLinContract.Labels.CONTENT_URI_UPDATE, null, false);
                } else if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                    Log.v(TAG, "No items were marked as deleted.");
                }
                parameterStorage.clear();
            }
        };
        new AsyncDBDeleter(parameterStorage).execute();
    }
    
    /**
     * List all items with the list of ids passed and deliver the result o the receiver
     * 
     * @param selectedItemsLocalDbIds The list of ids to look for
     * @param receiver The receiver of items
     */
    public void getItemsByIds(final List<Long> selectedItemsLocalDbIds, final DBResultReceiver receiver) {
        // There is no empty check here, so an empty list is passed unchanged to
        // Utils.getSelectionString.
        final ParameterStorage parameterStorage = new ParameterStorage(BriveLinContract.Items.CONTENT_URI);
        parameterStorage.selection = "items._id IN (" + Utils.getSelectionString(selectedItemsLocalDbIds) + ")";
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<ItemResultList>() {
            @Override
            public void onResult(ItemResultList result) {
                receiver.onReceiveResult(result);
                parameterStorage.clear();
            }
        };
        new ItemDBQuerier(parameterStorage).execute();
    }
    
    /**
     * Get all the synchronization state of all items
     */
    public void getAllUploadStates(DBResultReceiver receiver) {
        final ParameterStorage parameterStorage = new ParameterStorage(BriveLinContract.Items.CONTENT_URI);
        parameterStorage.projection = ProjectionItemSyncStates.PROJECTION;
        parameterStorage.selection = null;
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<ItemSyncStateResultList>() {
            
            @Override
            public void onResult(ItemSyncStateResultList result) {
                receiver.onReceiveResult(result);
                parameterStorage.clear();
            }
        };
        new ItemSyncStateDBQuerier(parameterStorage).execute();
    }
    
    /**
     * Run onSync when no items are in progress of sync.
     */
    public void checkDBSyncState(final Runnable onSync) {
        final ParameterStorage.ResultDeliverer<com.brivelin.db.model.Number> deliverer = 
                new ParameterStorage.ResultDeliverer<com.brivelin.db.model.Number>() {
            @Override
            public void onResult(com.brivelin.db.model.Number result) {
                final int number = result.getNumber();
                Log.d(TAG,"Number of items in progress of sync is "+number);
                // onSync runs only when the count is exactly zero. Otherwise nothing happens and
                // the caller is not notified.
                if (number == 0) {
                  onSync.run();
                }
            }
        };
        new CheckDBSyncQuerier(deliverer).execute();
    }

    /**
     * Add a new label to the DB
     * 
     * @param newLabel The new label to be added!
     */
    public void addNewLabel(Label newLabel) {
        // Without a token nothing is inserted, and no error is raised.
        if (!BriveLinCentral.isEmptyToken()) {
            Skeleton skeleton = BriveLinCentral.getData();
            String userId = String.valueOf(skeleton.user.userId);
            ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
            ops.add(newLabel.insertOperation(userId));
            try {
             final ContentResolver contentResolver = BriveLinApplication.getInstance().getContentResolver();
            // This runs synchronously on the calling thread, unlike the async helpers. A provider
            // failure is rethrown as an unchecked RuntimeException.
            contentResolver.applyBatch(
                    BriveLinContract.CONTENT_AUTHORITY, ops);
            contentResolver.notifyChange(BriveLinContract.Labels.CONTENT_URI_UPDATE, null, false);
            } catch (RemoteException e) {
                throw new RuntimeException("Problem applying batch operation", e);
            } catch (OperationApplicationException e) {
                throw new RuntimeException("Problem applying batch operation", e);
            }
        }
    }
    
    /**
     * Check if the name of the label passed is already registered
     * 
     * @param labelName The name to compare
     * @return {@code true} if the label already exists!
     */
    public boolean labelExistsByName(String labelName) {
        // The result is -1 both when the label is absent and when the stored id is itself -1.
        final long labelIdByName = DBManager.getInstance().getLabelIdByName(labelName);
        return labelIdByName != -1L;
    }
    
    /**
     * Getter for the id of the label via its name
     *
     * @param label The name of the label
     * @return The id of the label found, or -1 if it is not existing.
     */
    public long getLabelIdByName(String label) {
        final ContentResolver cr = BriveLinApplication.getInstance().getContentResolver();
        // This is a blocking query on the calling thread. If names are duplicated, the highest
        // label_id wins because of the DESC sort.
        Cursor cursor = cr.query(BriveLinContract.Labels.CONTENT_URI, new String[]{"label_id"}, "label_name=?", new String[]{label}, "label_id DESC");
        long myLabelId = -1;
        try {
            // If the cursor is null or empty, -1 is returned.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                myLabelId = cursor.getLong(cursor.getColumnIndex("label_id"));
            }
        } finally {
            // The cursor is closed even if reading the column throws.
            if (cursor != null) cursor.close();
        }
        return myLabelId;
    }

    /**
     * Retrieve the sync ratio from cache. This is useful if we need to provide an estimation of the sync state
     * without applying a full blocking update query.
     * 
     * @return a float between [0-1] with the ratio of synced items/total items
     */
    public float getSyncRatioFromCache() {
        float result = 0f;
        if (!BriveLinCentral.isEmptyToken()) {
            final DBCache dbCache = getInstance().getDBCache();
            final StatisticsResult stats = dbCache.getCachedStatsItems();
            final int numSyncing = stats.get(StatisticsCounter.StatisticsCounterName.SYNCING).getValue();
            final int numSynced = stats.get(StatisticsCounter.StatisticsCounterName.FULLY_SYNCED).getValue();
            final int numJustDiscovered = stats.get(StatisticsCounter.StatisticsCounterName.JUST_DISCOVERED).getValue();
            // The total counts only the syncing, fully synced and just-discovered counters. Other
            // states are excluded from the ratio.
            int totalItemsSync = numSyncing + numSynced + numJustDiscovered;
            // This guards against dividing by zero. For example, 3 syncing, 6 synced and 1 just
            // discovered gives 6/10 = 0.6.
            if (totalItemsSync > 0) {
                result = (float) numSynced/(totalItemsSync);
            }
        }
        return result;
    }

    /**
     * Get the IDs in the Android Gallery linked with items not yet fully synced
     * 
     * @param receiver the result deliverer to get the data (list of ids matching)
     */
    public void getGalleryIDsOfNotSyncedItems(final DBResultReceiver receiver) {
        final ParameterStorage parameterStorage = new ParameterStorage(BriveLinContract.Items.CONTENT_URI);
        // The state id is concatenated into the selection rather than bound as an argument.
        parameterStorage.selection = "item_state_upload!="+ItemSyncState.FULLY_SYNCED.getId();
        parameterStorage.projection = new String[] {"item_local_id"};
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<IdResultList>() {
            @Override
            public void onResult(IdResultList result) {
                receiver.onReceiveResult(result);
                parameterStorage.clear();
            }
        };
        new GalleryIdDBQuerier(parameterStorage).execute();
    }

    /**
     * From a specific list of gallery ids, check if they are stored in the Android Gallery
     * database, by returning their id, if it is actually present
     * 
     * @param unsyncedGalleryIDs the list of not fully synced items from our database.
     * @param receiver receiver invoked with the list of existing gallery ids (media content
     *                 provider)
     */
    public void getExistingMediaDBIdsFromIdsList(
            final List<Long> unsyncedGalleryIDs, final DBResultReceiver receiver) {
        // This queries the system MediaStore rather than the app's own provider, returning only
        // the gallery _ids that still exist.
        final ParameterStorage parameterStorage = new ParameterStorage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        parameterStorage.selection = "_id IN ("+Utils.getSelectionString(unsyncedGalleryIDs)+")";
        parameterStorage.projection = new String[] {"_id"};
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<IdResultList>() {
            @Override
            public void onResult(IdResultList result) {
                receiver.onReceiveResult(result);
                parameterStorage.clear();
            }
        };
        new GalleryIdDBQuerier(parameterStorage).execute();
    }

    /**
     * Delete those items from the database that are linked with the ids passed.
     * 
     * @param idsToBeRemoved The gallery ids of the items we want to eliminate
     * @param receiver The receiver where we deliver the number of affected items
     */
    public void removeItemsByGalleryID(List<Long> idsToBeRemoved, final DBResultReceiver receiver) {
        final ParameterStorage parameterStorage = new ParameterStorage(BriveLinContract.Items.CONTENT_URI);
        parameterStorage.selection = "item_local_id IN ("+Utils.getSelectionString(idsToBeRemoved)+")";
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<com.brivelin.db.model.Number>() {
            @Override
            public void onResult(com.brivelin.db.model.Number result) {
                receiver.onReceiveResult(result);
               parameterStorage.clear();
            }
        };
        new AsyncDBDeleter(parameterStorage).execute();
    }

    /**
     * Query the Database to retrieve items around the centralItem, limited to this number of items
     * on each side.
     *
     * @param centralItem The item that is shown full screen for starting the neighbors query.
     * @param numberOfItemsSurrounding The number of items that has to be loaded both before and after the
     *                                   items.
     * @param contentURI The content uri of the database
     * @param requestResult The receiver of the combined, ordered item list
     */
    public void getNeighborItems(final Item centralItem,int numberOfItemsSurrounding,
            final Uri contentURI, final DBResultReceiver requestResult) {
        final int max = numberOfItemsSurrounding;
        //First we query to the right
        final ParameterStorage rightQueryParam = new ParameterStorage(contentURI);
        // "Right" means older than the central item (item_created strictly less). The central item
        // and any items with the same timestamp are left to the third query, so none of them
        // appear twice.
        rightQueryParam.selection = "item_created<?"+" AND "+"item_deleted=0";
        rightQueryParam.selectionArgs = new String[]{String.valueOf(centralItem.created)};
        // LIMIT is appended to the sort clause, so at most max rows come back per side. For
        // example, with max=5 the clause becomes "item_created DESC LIMIT 5".
        rightQueryParam.sort = "item_created DESC LIMIT "+max;
        rightQueryParam.listener = new ParameterStorage.ResultDeliverer<DBResult>() {
            @Override
            public void onResult(final DBResult rightResult) {
                //And then query to the left!
                final ParameterStorage leftQueryParam = new ParameterStorage(contentURI);
                leftQueryParam.selection = "item_created>?"+" AND "+"item_deleted=0";
                leftQueryParam.selectionArgs = new String[]{String.valueOf(centralItem.created)};
                leftQueryParam.sort = "item_created ASC LIMIT "+max;
                leftQueryParam.listener = new ParameterStorage.ResultDeliverer<DBResult>() {
                    @Override
                    public void onResult(final DBResult leftResult) {
                        //And then query for the items sharing the central timestamp
                        final ParameterStorage centralQueryParam = new ParameterStorage(contentURI);
                        // Items with exactly the central timestamp have no limit, so every one of
                        // them, the central item included, is returned between the two sides.
                        centralQueryParam.selection = "item_created=?"+" AND "+"item_deleted=0";
                        centralQueryParam.selectionArgs = new String[]{String.valueOf(centralItem.created)};
                        centralQueryParam.sort = "item_created DESC";
                        centralQueryParam.listener = new ParameterStorage.ResultDeliverer<DBResult>() {
                            @Override
                            public void onResult(DBResult centralResult) {
                                //Create a result item list from the three given lists and create a new complete one.
                                final LinkedList<Item> result = new LinkedList<Item>();
                                // The casts assume ItemDBQuerier delivers an ItemResultList. Any
                                // other DBResult subtype would throw ClassCastException at this
                                // point.
                                result.addAll((ItemResultList)leftResult);
                                // Left rows arrive oldest-first (ASC) and right rows newest-first
                                // (DESC), so the left list is reversed before the others are
                                // appended. The result then runs newest to oldest: left
                                // neighbours, then items sharing the central timestamp, then right
                                // neighbours.
                                Collections.reverse(result);//Left items came in ascending order, so we reverse them
                                result.addAll((ItemResultList) centralResult);
                                result.addAll((ItemResultList) rightResult);
                                requestResult.onReceiveResult(new ItemResultList(result));
                                centralQueryParam.clear();
                            }
                        };
                        new ItemDBQuerier(centralQueryParam).execute();
                        // The left parameters are cleared only after the central query has been
                        // started.
                        leftQueryParam.clear();
                    }
                };
                 new ItemDBQuerier(leftQueryParam).execute();
                 // Each step's parameters are cleared only after the next query has been started.
                 // The nested callbacks still read centralItem and contentURI, not the cleared
                 // storage.
                 rightQueryParam.clear();
            }
        };
        new ItemDBQuerier(rightQueryParam).execute();
    }

    /**
     * Search for a bulk of items from a list of labels.
     *
     * @param labels_id The labels where we want to search
     * @param receiver The database receiver to pass the result up!
     */
    public void getItemIdsForLabelList(final List<Long> labels_id, final DBResultReceiver receiver) {
        final ParameterStorage parameterStorage = new ParameterStorage(BriveLinContract.LabelItems.CONTENT_URI);
        parameterStorage.selection = "label_id IN ("+Utils.getSelectionString(labels_id)+")";
        parameterStorage.sort = "_id DESC";
        parameterStorage.listener = new ParameterStorage.ResultDeliverer<DBResult>() {
            @Override
            public void onResult(DBResult result) {
                receiver.onReceiveResult(result);
                parameterStorage.clear();
            }
        };
        new LabelItemIdDBQuerier(parameterStorage).execute();
    }

    /**
     * This method gets a cursor loader for the non-deleted items in a board section
     * by querying the items using year, month and day of the month, newest first and limited to
     * the section's maximum number of items.
     */
    public Loader<Cursor> getChronicleLoader(final Context applicationContext,
            final BoardSection section) {
        // The fourth argument binds item_deleted to "0", so only non-deleted items are shown. The
        // section's maximum item count is added as a LIMIT on the sort clause.
        return new CursorLoader(applicationContext, BriveLinContract.Items.CONTENT_URI,
                ProjectionBoardItems.PROJECTION,
                "item_year=? AND item_month=? AND item_day=? AND item_deleted=?",
                new String[] {String.valueOf(section.getYear()), String.valueOf(section.getMonthIndex()), String.valueOf(section.getDay()), "0"}, "item_created DESC LIMIT "+section.getMaxItemsCount());
    }

}
