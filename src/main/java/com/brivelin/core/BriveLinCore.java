/*
 * Carries out user actions on items and labels by pairing asynchronous local lookups through
 * DBManager with REST calls through BriveLinRestClient, and reports the outcome to a
 * CoreResponseReceiver. Entry points that take a receiver call onStart first, then usually load
 * local rows, turn them into server item ids and send a request. The request's
 * BackendResponseHandler is built by a private factory method and updates the local database or
 * content provider only after the server accepts the change. Most paths end in the receiver's
 * onSuccess or onFailure, and affected labels or lists are fetched again from the server
 * afterwards.
 */
package com.brivelin.core;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBManager;
import com.brivelin.db.DBResultReceiver;
import com.brivelin.db.model.AlbumResultList;
import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.IdResultList;
import com.brivelin.db.model.ItemResultList;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Label;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.provider.BriveLinContract.LabelItems;
import com.brivelin.provider.BriveLinContract.Labels;
import com.brivelin.responsehandler.LabelListResponseHandler;
import com.brivelin.responsehandler.LabelResponseHandler;
import com.brivelin.responsehandler.SourceListResponseHandler;
import com.brivelin.utils.Lists;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * static class that carries out UI actions by asking the database and the
 * REST client
 * 
 */
public class BriveLinCore {

	/**
	 * Marker interface with no members, used as the type of results delivered to receivers on
	 * success.
	 */
	public static interface CoreResult {
	}

	/**
	 * deletes items
	 */
	public static void deleteItems(final List<Long> localDbIDs,
			final String selectedLabelId, CoreResponseReceiver handler) {

		handler.onStart();

		// Runs once the database has loaded the items for localDbIDs; it splits them by upload
		// state and deletes each group where it lives.
		DBResultReceiver dbResultReceiver = new DBResultReceiver() {

			@Override
			public void onReceiveResult(DBResult result) {

				if (result instanceof ItemResultList) {
					ItemResultList syncedItems = new ItemResultList();
					ItemResultList unsyncedItems = new ItemResultList();
					for (Item item : ((ItemResultList) result)) {
						// Items in one of these three states are deleted through the backend; any
						// other state is treated as local only. For example, items in
						// FULLY_SYNCED, another state and PARTIALLY_SYNCED give two server
						// deletions and one local deletion.
						if (item.uploadState == ItemSyncState.FULLY_SYNCED
								|| item.uploadState == ItemSyncState.UPLOADING_BINARY 
								|| item.uploadState == ItemSyncState.PARTIALLY_SYNCED) {
							syncedItems.add(item);
						} else {
							unsyncedItems.add(item);
						}
					}
					// delete unsynced items from DB
					if (unsyncedItems.size() > 0) {
						// A null selectedLabelId deletes the items outright; otherwise only their
						// link to that label is removed.
						if (selectedLabelId == null) {
							DBManager.getInstance().deleteItems(unsyncedItems);
						} else {
							DBManager.getInstance().deleteItemsFromLabel(
									unsyncedItems, selectedLabelId);
						}
					}

					// delete synced items on the server.
					if (syncedItems.size() > 0) {
						// When synced items exist, success is reported by the response handler
						// after the server answers, not here.
						if (selectedLabelId == null) {
							BackendResponseHandler restResponcehandler = deleteItemsResponceHandler(
									syncedItems, handler);
							BriveLinRestClient.deleteItems(syncedItems,
									restResponcehandler);
						} else {
							BackendResponseHandler restResponcehandler = deleteItemsFromLabelResponceHandler(
									syncedItems, selectedLabelId, handler);
							BriveLinRestClient.deleteLabelFromItems(
									syncedItems, selectedLabelId,
									restResponcehandler);
						}
					} else {
						// nothing has to be deleted on the backend. Send
						// callback to the listener
						handler.onSuccess(null);
					}
				} else {
					handler.onFailure(new IllegalStateException(
							"Database returned result of wrong type"));
				}
			}

		};

		DBManager.getInstance().getItemsByIds(localDbIDs, dbResultReceiver);
	}

	/**
	 * removes items from local gallery which are not synced and it's source was
	 * removed
	 */
	public static void deleteRemovedUnsyncedItems() {
		// The outcome of the final removal is not needed, so this receiver does nothing.
		DBResultReceiver removeReceiver = new DBResultReceiver() {
			@Override
			public void onReceiveResult(DBResult result) {
				// ignore
			}
		};

		// Three chained lookups: gallery ids of unsynced items, then which of those ids still have
		// media entries, then removal of the remaining ones.
		DBResultReceiver unsyncedGalleryIDsReceiver = new DBResultReceiver() {

			@Override
			public void onReceiveResult(DBResult galleryIdsResult) {
				final IdResultList unsyncedGalleryIDs = (IdResultList) galleryIdsResult;
				DBResultReceiver mediaGalleryIDsReceiver = new DBResultReceiver() {

					@Override
					public void onReceiveResult(DBResult dbResult) {
						IdResultList mediaGalleryIDs = (IdResultList) dbResult;
						// Dropping every id that still has a media entry leaves only items whose
						// source is gone. For example, unsynced ids {4, 9, 12} with media ids {4,
						// 12} leave {9} to remove.
						for (Long galleryID : mediaGalleryIDs) {
							unsyncedGalleryIDs.remove(galleryID);
						}
						DBManager.getInstance().removeItemsByGalleryID(
								unsyncedGalleryIDs, removeReceiver);
					}
				};

				DBManager.getInstance().getExistingMediaDBIdsFromIdsList(
						unsyncedGalleryIDs, mediaGalleryIDsReceiver);
			}
		};
		DBManager.getInstance().getGalleryIDsOfNotSyncedItems(
				unsyncedGalleryIDsReceiver);
	}

	private static BackendResponseHandler deleteItemsResponceHandler(
			final ItemResultList items, final CoreResponseReceiver handler) {

		return new BackendResponseHandler() {

			@Override
			public void onSuccess(JsonElement response) {
				// Local rows are removed only after the server confirms, and only while a login
				// token is present; without one the receiver gets a failure instead.
				if (!BriveLinCentral.isEmptyToken()) {
					DBManager.getInstance().deleteItems(items);

					long userid = BriveLinCentral.getData()
							.user.userId;

					// Both lists are fetched again after the deletion; their responses go to their
					// own handlers, not to this receiver.
					BriveLinRestClient.retrieveLabelsList(userid,
							new LabelListResponseHandler());
					BriveLinRestClient.retrieveSourcesList(userid,
							new SourceListResponseHandler());

					handler.onSuccess(null);
				} else {
					handler.onFailure(new NullPointerException("Null user data"));
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// Unlike the success path, failure tolerates a null receiver.
				if(handler != null){
					handler.onFailure(e);
				}
			}
		};
	}

	private static BackendResponseHandler deleteItemsFromLabelResponceHandler(
			final ItemResultList items, final String selectedLabelID,
			final CoreResponseReceiver handler) {

		return new BackendResponseHandler() {

			@Override
			public void onSuccess(JsonElement response) {
				if (!BriveLinCentral.isEmptyToken()) {

					DBManager.getInstance().deleteItemsFromLabel(items,
							selectedLabelID);
					// selectedLabelID must parse as a long, or Long.valueOf throws
					// NumberFormatException; only the affected label is fetched again.
					BriveLinRestClient.retrieveLabel(BriveLinCentral
							.getData().user.userId,
							Long.valueOf(selectedLabelID),
							new LabelResponseHandler());

					handler.onSuccess(null);
					
				} else {
					handler.onFailure(new NullPointerException("Null user data"));
				}
			}

			@Override
			public void onFailure(Throwable e) {
				handler.onFailure(e);
			}
		};
	}

	/**
	 * label Create new label
	 */
	public static void insertNewLabel(String labelName,
			final CoreResponseReceiver handler) {

		handler.onStart();

		BriveLinRestClient.addLabel(labelName,
				addLabelResponseHandler(handler));
	}

	private static BackendResponseHandler addLabelResponseHandler(
			final CoreResponseReceiver handler) {

		return new BackendResponseHandler() {

			@Override
			public void onSuccess(JsonElement response) {
				// The response is parsed before the token check, so a malformed body fails here
				// regardless of login state.
				Label label = new Gson().fromJson(response, Label.class);
				if (!BriveLinCentral.isEmptyToken()) {
					String userid = String.valueOf(BriveLinCentral.getData()
							.user.userId);

					ContentResolver cr = BriveLinApplication.getInstance()
							.getContentResolver();
					// The new label row is stored with the current user id as a string; the extra
					// notification on CONTENT_URI_UPDATE passes syncToNetwork false, so observers
					// refresh without requesting a sync.
					cr.insert(Labels.CONTENT_URI, label.toContentValues(userid));
					cr.notifyChange(Labels.CONTENT_URI_UPDATE, null, false);

					handler.onSuccess(label);
				}
				else{
					handler.onFailure(new NullPointerException("Null user data"));
				}
			}

			@Override
			public void onFailure(Throwable e) {
				handler.onFailure(e);
			}
		};
	}

	/**
	 * add items to labels
	 */
	public static void addLabelsToItems(final List<Long> labelsIds,
			List<Long> selectedItemsIds, final CoreResponseReceiver handler) {
		handler.onStart();

		DBResultReceiver dbResultReceiver = new DBResultReceiver() {

			@Override
			public void onReceiveResult(DBResult result) {
				if (result instanceof ItemResultList) {
					// With no labels chosen there is nothing to send, and success is reported
					// without any request.
					if (labelsIds.size() > 0) {
						IdResultList itemIds = new IdResultList();
						// The request carries server item ids, not the local database ids the
						// caller passed in.
						for (Item item : ((ItemResultList) result)) {
							itemIds.add(item.itemId);
						}
						BriveLinRestClient.addLabelToItems(labelsIds, itemIds,
								addLabelsToItemsResponseHandler(labelsIds,
										handler));
					} else {
						handler.onSuccess(null);
						// TODO log error
					}
				} else {
					handler.onFailure(new IllegalStateException(
							"Database returned result of wrong type"));
				}
			}
		};

		DBManager.getInstance().getItemsByIds(selectedItemsIds, dbResultReceiver);
	}

	private static BackendResponseHandler addLabelsToItemsResponseHandler(
			final List<Long> labelsIds, final CoreResponseReceiver handler) {

		return new BackendResponseHandler() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(JsonElement response) {
				// The server may answer with an array of items or a single item object; the list
				// form is tried first, and a JsonSyntaxException falls back to parsing one item.
				Type collectionType = new TypeToken<ArrayList<Item>>() {
				}.getType();

				ArrayList<Item> items;
				try {
					items = (ArrayList<Item>) new Gson().fromJson(response,
							collectionType);
				} catch (JsonSyntaxException e) {
					items = new ArrayList<Item>();
					Item item = new Gson().fromJson(response, Item.class);
					items.add(item);
				}

				ContentResolver cr = BriveLinApplication.getInstance()
						.getContentResolver();

				ArrayList<ContentProviderOperation> batch = Lists
						.newArrayList();
				for (Item item : items) {
					// The label links of each returned item are replaced. Existing rows for the
					// item are deleted at once, then one insert per label is queued. For item 7
					// with labels 3 and 5, every row with label_item_id 7 is deleted and inserts
					// (3, 7) and (5, 7) are queued.
					cr.delete(LabelItems.CONTENT_URI, "label_item_id"
							+ "=" + item.itemId, null);
					for (int i = 0; i < item.labels.length; i++) {
						ContentProviderOperation insertOperation = ContentProviderOperation
								.newInsert(LabelItems.CONTENT_URI)
								.withValue("label_id",
										Long.valueOf(item.labels[i]))
								.withValue("label_item_id",
										item.itemId).build();

						batch.add(insertOperation);
					}
				}

				try {
					// Queued inserts are applied in one batch; provider errors are rethrown
					// unchecked, so onSuccess is then never reached.
					cr.applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch);
				} catch (RemoteException e) {
					throw new RuntimeException(
							"Problem applying batch operation", e);
				} catch (OperationApplicationException e) {
					throw new RuntimeException(
							"Problem applying batch operation", e);
				}

				// get label from server
				for (Long labelId : labelsIds) {
					// Each label that was added is fetched again, so its cached contents include
					// the new items.
					BriveLinRestClient.retrieveLabel(BriveLinCentral
							.getData().user.userId, labelId,
							new LabelResponseHandler());
				}
				handler.onSuccess(null);
			}

			@Override
			public void onFailure(Throwable e) {
				if(handler != null){
					handler.onFailure(e);
				}
			}
		};
	}

	/**
	 * delete label
	 * 
	 */
	public static void deleteLabels(final List<Long> labelIDs,
			final CoreResponseReceiver handler) {

		handler.onStart();

		BriveLinRestClient.deleteLabels(labelIDs,
				deleteLabelsResponceHandler(labelIDs, handler));
	}

	private static BackendResponseHandler deleteLabelsResponceHandler(
			final List<Long> labelIDs, final CoreResponseReceiver handler) {

		return new BackendResponseHandler() {

			@Override
			public void onSuccess(JsonElement response) {
				// Local labels are deleted only after the server accepts the request, so a failed
				// request leaves them in place.
				DBManager.getInstance().deleteLabels(labelIDs);
				handler.onSuccess(null);
			}

			@Override
			public void onFailure(Throwable e) {
				handler.onFailure(e);
			}
		};
	}

	/**
	 * share selected items as new label
	 */
	public static void shareItemsAsLabel(List<Long> selectedItemsIds,
			final CoreResponseReceiver handler) {

		handler.onStart();

		DBResultReceiver dbResultReceiver = new DBResultReceiver() {

			@Override
			public void onReceiveResult(DBResult result) {
				// Local ids are mapped to server item ids; the server creates a new label from
				// them, and shareItemsResponseHandler passes that label on.
				if (result instanceof ItemResultList) {
					IdResultList itemIds = new IdResultList();
					for (Item item : ((ItemResultList) result)) {
						itemIds.add(item.itemId);
					}

					BriveLinRestClient.shareItemsAsLabel(itemIds,
							shareItemsResponseHandler(handler));
				} else {
					handler.onFailure(new IllegalStateException(
							"Database returned result of wrong type"));
				}
			}
		};

		DBManager.getInstance().getItemsByIds(selectedItemsIds, dbResultReceiver);
	}

	/**
	 * passes the label returned by a share request to the handler
	 */
	private static BackendResponseHandler shareItemsResponseHandler(
			final CoreResponseReceiver handler) {

		return new BackendResponseHandler() {

			@Override
			public void onSuccess(JsonElement response) {
				// Label.fromJson builds the label object, which the receiver gets as its success
				// result.
				Label label = Label.fromJson(response);
				handler.onSuccess(label);
			}

			@Override
			public void onFailure(Throwable e) {
				handler.onFailure(e);
			}
		};
	}

	/**
	 * create external link from a list of albums, won't check if it's really the type of label
	 */
	public static void shareLabels(final List<Long> selectedLabelIds,
			final CoreResponseReceiver handler) {

		handler.onStart();

		// check selected labels
		if (selectedLabelIds == null || selectedLabelIds.size() == 0) {
			// A null or empty selection fails at once, after onStart has already been called.
			handler.onFailure(new IllegalArgumentException("No albums selected"));
			return;
		}

		// only one single label selected - then we can share it
		if (selectedLabelIds.size() == 1) {
			// A single label is looked up synchronously in the in-memory album cache, so only a
			// cached label can be shared this way; the first match wins.
			AlbumResultList albums = DBManager.getInstance().getDBCache().getCachedAlbumItems();
			Label selectedLabel = null;
			for (Label l : albums) {
				if (selectedLabelIds.contains(l.labelId)) {
					selectedLabel = l;
					break;
				}
			}

			if (selectedLabel != null) {
				BriveLinRestClient.shareLabel(selectedLabel,
						shareItemsResponseHandler(handler));
			} else {
				handler.onFailure(new IllegalArgumentException("Label does not exist"));
			}

		} else {

			// get all items of the selected labels
			DBResultReceiver receiver = new DBResultReceiver() {

				// Several labels are shared by collecting the item ids of all of them and sharing
				// those items as one new label.
				@Override
				public void onReceiveResult(DBResult result) {
					if (result instanceof IdResultList) {
						BriveLinRestClient.shareItemsAsLabel(
								(IdResultList) result,
								shareItemsResponseHandler(handler));
					}
				}
			};
			DBManager.getInstance().getItemIdsForLabelList(selectedLabelIds, receiver);
		}


	}
}
