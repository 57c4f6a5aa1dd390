/*
 * Uploads the local files of items in the PARTIALLY_SYNCED or UPLOADING_BINARY state to the
 * backend, one item per batch, and records each outcome in the local database. The batch framework
 * gets items from findSourceItems and hands them to syncItems. syncItems checks that each file can
 * really be read, posts it as multipart data, and applies the server's reply. On success the
 * returned item replaces the local row and its labels and sources are requested; otherwise a
 * failed state is stored. Progress notifications cover the first sync, and onDestroy sets the
 * first-sync flag and shows the completion notifications.
 */
package com.brivelin.sync;

import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.params.ConnManagerParams;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import com.google.gson.Gson;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBManager;
import com.brivelin.db.TemporaryDbUtil;
import com.brivelin.model.Fingerprint;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.SourceRef;
import com.brivelin.model.Status;
import com.brivelin.model.Upload;
import com.brivelin.model.User;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.notification.BriveLinNotifications;
import com.brivelin.responsehandler.LabelResponseHandler;
import com.brivelin.responsehandler.SourceResponseHandler;
import com.brivelin.utils.Constants;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

/**
 * Service in charge of synchronisation of the binaries
 */
public class BinaryUploadService extends BatchedSyncService {

  private static final String TAG = BinaryUploadService.class.getSimpleName();
  /**
   * getBatchSize returns this value and findSourceItems passes it as the query limit, so each
   * syncItems call handles one upload at a time.
   */
  private static final int BINARY_UPLOAD_BATCH_SIZE = 1;
  /**
   * Applied to the connection, socket-read and connection-manager timeouts, each converted to 60 *
   * 1000 = 60000 ms.
   */
  private static final int NETWORK_TIMEOUT_SECONDS = 60;

  /**
   * Milliseconds between the 100% progress notification and the sync-completed notification posted
   * from onDestroy.
   */
  private static final int NOTIFY_FIRST_SYNC_COMPLETED_DELAY = 1000;

  public BinaryUploadService() {
    super(TAG);
  }

  public BinaryUploadService(String name) {
    super(name);
  }

  @Override
  protected void updateSyncProgress() {
    // A notification appears only while a user is signed in and the first-sync flag is still
    // false. Once commitFirstSyncEvent has run, no more progress notifications are shown.
    if (!BriveLinCentral.isEmptyToken() && !isFirstSyncCompleted()) {
      User user = BriveLinCentral.getData().user;
      float progress = DBManager.getInstance().getSyncRatioFromCache();
      BriveLinNotifications.showSyncProgressNotification(this.getApplicationContext(), progress, user);
    }
  }

  private void commitFirstSyncEvent() {
    // Sets the stored flag that isFirstSyncCompleted reads back. Its default of false means a
    // fresh install counts as not yet synced.
    BriveLinCentral.putBoolean("prefs_is_first_sync_completed", true);
  }

  private boolean isFirstSyncCompleted() {
    return BriveLinCentral.getBoolean("prefs_is_first_sync_completed", false);
  }

  @Override
  protected int getBatchSize() {
    return BINARY_UPLOAD_BATCH_SIZE;
  }

  @Override
  protected List<Upload> findSourceItems(int batchSize) {
    // UPLOADING_BINARY is included because uploadBinaryAndUpdateDb sets that state before each
    // request, so an item left mid-upload is picked up again. The limit passed is the class
    // constant.
    return ServiceUtil.findItemsBySyncStates(TAG,
                                             getContentResolver(),
                                             Arrays.asList(
                                               ItemSyncState.PARTIALLY_SYNCED,
                                               ItemSyncState.UPLOADING_BINARY
                                             ),
                                             BINARY_UPLOAD_BATCH_SIZE);
  }

  @Override
  protected Pair<Integer, Integer> syncItems(List<Upload> sourceItems) throws BackendResponseHandler.StorageFullException {
    // Failed is whatever did not succeed; for example, one item whose upload fails gives (0, 1). A
    // StorageFullException escapes from here to the caller.
    int successfullyUploaded = uploadBinaries(BriveLinCentral.getData().user.userId, sourceItems);
    return new Pair<Integer, Integer>(successfullyUploaded, sourceItems.size() - successfullyUploaded);
  }

  /**
   * Upload the binaries sequentially
   *
   * @param userId        The id of the current user.
   * @param itemsToUpload contains the list of item that should be uploaded
   * @return the number of items successfully uploaded.
   */
  private int uploadBinaries(long userId, List<Upload> itemsToUpload) throws BackendResponseHandler.StorageFullException {
    TemporaryDbUtil dbUtil = new TemporaryDbUtil(TAG, getContentResolver());
    int successfullyUploaded = 0;
    for (Upload upload : itemsToUpload) {
      Item item = upload.getItem();
      long startBinaryUpload = SystemClock.uptimeMillis();
      if (BriveLinConfig.BACKEND.isVerboseLogging()) {
        Log.v(TAG, "Started to upload the binary for " + item);
      }
      File file = new File(item.localPath);
      // Files that fail the check are never posted and get INVALID_EMPTY_FILE, a state outside
      // those findSourceItems selects, so this service does not pick them up again.
      if (fileIsReallyReadable(file)) {
        boolean succeeded = uploadBinaryAndUpdateDb(userId, item);
        if (succeeded) {
          successfullyUploaded++;
          Log.d(TAG, "Finished the binary for " + item + " succesfully. Took "
                     + (SystemClock.uptimeMillis() - startBinaryUpload) + " ms");
        } else {
          Log.w(TAG, "Failed to upload the binary for " + item);
        }
      } else {
        Log.w(TAG, "Failed to upload the binary for " + item + ": the file is empty");
        dbUtil.updateItemState(item.itemId, ItemSyncState.INVALID_EMPTY_FILE);
      }
      // Runs after every item, whether it was uploaded, failed or skipped.
      updateSyncProgress();
    }
    return successfullyUploaded;
  }

  //returns true only when a few bytes of the file can really be read
  private boolean fileIsReallyReadable(File file) {
    boolean reallyContainsAFewBytes;
    // Existence, read permission and a positive length can all hold while reading still fails, so
    // up to 5 bytes are actually read through a FileBody. A read returning -1 or 0, or an
    // IOException, counts as unreadable.
    if (file.exists() && file.canRead() && file.length() > 0) {
      FileBody fileBody = new FileBody(file);
      byte[] miniBuffer = new byte[5];
      InputStream inputStream = null;
      try {
        inputStream = fileBody.getInputStream();
        int readSoMuchBytes = inputStream.read(miniBuffer, 0, 5);
        reallyContainsAFewBytes = (readSoMuchBytes > 0);
      } catch (IOException e) {
        reallyContainsAFewBytes = false;
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) { }
        }
      }
      // Each rejected file is reported to the analytics tracker together with its length.
      if (!reallyContainsAFewBytes) {
        MixpanelProvider.getAndroid()
                        .trackNastyError("null_item_body",
                                         String.valueOf(file.length()) + " from fileIsReallyReadable");
      }
    } else {
      MixpanelProvider.getAndroid().trackNastyError("null_item_body", "null filesize  from fileIsReallyReadable");
      reallyContainsAFewBytes = false;
    }
    return reallyContainsAFewBytes;
  }

  @Override
  public void onDestroy() {
    // Runs only when signed in with the first-sync flag still false. The flag is committed at
    // once, so later runs skip this block. If this run had items, checkDBSyncState receives a
    // callback that sets the flag and shows progress at 1.0. After
    // NOTIFY_FIRST_SYNC_COMPLETED_DELAY ms, that callback then shows the completed notification.
    if (!BriveLinCentral.isEmptyToken() && !isFirstSyncCompleted()) {
      commitFirstSyncEvent();
      if (hadItemsToSync()) {
        DBManager.getInstance().checkDBSyncState(new Runnable() {
          @Override
          public void run() {
            commitFirstSyncEvent();
            User user = BriveLinCentral.getData().user;
            BriveLinNotifications.showSyncProgressNotification(getApplicationContext(), 1.0f, user);
            Utils.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                   // The token is checked again because this runnable runs after a
                                   // delay, when the user may have signed out.
                                   if (!BriveLinCentral.isEmptyToken()) {
                                     BriveLinNotifications.showSyncCompletedNotification(getApplicationContext(), BriveLinCentral.getData().user);
                                   }
                                 }
                               },
                              NOTIFY_FIRST_SYNC_COMPLETED_DELAY);
          }
        });
      }
    }
    super.onDestroy();
  }

  /**
   * Sets the timeouts on the client's own params and attaches them to the request. The POST goes
   * to users/{userId}/images/{itemId}/raw with a bearer token; for user 7 and item 42 the path is
   * users/7/images/42/raw, resolved through the REST client. The file is sent as the multipart
   * part named "data".
   */
  private HttpPost createHttpPostForBinaryUpload(HttpClient httpClient, long userId, Item item) {
    // http params
    HttpParams params = httpClient.getParams();
    HttpConnectionParams.setConnectionTimeout(params, NETWORK_TIMEOUT_SECONDS * 1000);
    HttpConnectionParams.setSoTimeout(params, NETWORK_TIMEOUT_SECONDS * 1000);
    ConnManagerParams.setTimeout(params, NETWORK_TIMEOUT_SECONDS * 1000);

    // Prepare a request object
    HttpPost httpPost = new HttpPost(BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s/images/%2$s/raw", userId, item.itemId)));
    httpPost.setParams(params);
    httpPost.addHeader("Authorization", "Bearer " + BriveLinCentral.getData().accessToken);

    // Create the content body (aka the picture!)
    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    File file = new File(item.localPath);
    reqEntity.addPart("data", new FileBody(file));
    httpPost.setEntity(reqEntity);

    return httpPost;
  }

  /**
   * Upload the binary for the specified item and updates it in the local DB.
   *
   * @param userId the id of the current user.
   * @param item    the item for which the binary should be uploaded.
   * @return True if everything went well. False otherwise.
   */
  private boolean uploadBinaryAndUpdateDb(long userId, Item item) throws BackendResponseHandler.StorageFullException {
    TemporaryDbUtil dbUtil = new TemporaryDbUtil(TAG, getContentResolver());
    boolean success = false;
    // The item is marked as uploading before the request. The finally block replaces this with a
    // failed state whenever success stays false.
    dbUtil.updateItemState(item.itemId, ItemSyncState.UPLOADING_BINARY);
    try {
      HttpClient httpClient = new DefaultHttpClient();
      httpClient.getParams().setParameter("http.useragent", Constants.HTTP_USER_AGENT);

      HttpPost httpPost = createHttpPostForBinaryUpload(httpClient, userId, item);
      HttpResponse httpServerResponse = httpClient.execute(httpPost);
      final int statusCode = httpServerResponse.getStatusLine().getStatusCode();
      // Any 2xx status means the request was delivered; the JSON body then carries an app-level
      // status that decides the result.
      if (statusCode >= 200 && statusCode < 300) {
        String jsonServerResponser = serverResponseToString(httpServerResponse);
        Status status = new Gson().fromJson(jsonServerResponser, Status.class);
        if (status.status == BackendResponseHandler.STATUS_OK) {
          //If everything went well, the DB should directly be updated with the labels, state correctr, etc..
          Item newItem = new Gson().fromJson(status.data, Item.class);
          ItemSyncState itemSyncState = ItemSyncState.inferFromItem(newItem);
          newItem.uploadState = (itemSyncState);
          //download the labels if any
          for (long labelId : newItem.labels) {
            BriveLinRestClient.retrieveLabel(userId, labelId, new LabelResponseHandler());
          }
          //download the sources if any
          for (SourceRef sourceRef : newItem.sources) {
            long sourceId = sourceRef.sourceId;
            BriveLinRestClient.retrieveSource(userId, sourceId, new SourceResponseHandler());
          }
          dbUtil.updateItem(newItem);
          // Only this path sets success, so every other branch, including any exception, ends in
          // the finally block's failed state.
          success = true;
        } else if (status.status == BackendResponseHandler.ERROR_INCONSISTENT_FILE_SIZE) {
          //Compare the recorded size and fingerprint with the ones of the local file
          long originalItemSize = item.size;
          long freshSize = new File(item.localPath).length();

          // The recorded size and fingerprint are compared with a fresh length and SHA-1 of the
          // local file.
          String serverComputedSha = item.fingerprint.value;
          String realSha = Utils.computeSha1(new File(item.localPath));
          // If either value differs, the item gets the fresh size, the new SHA-1 under the same
          // algorithm label and the WRONG_METADATA state, which the finally block keeps. If both
          // match, the error is only logged and the item ends as FAILED_TO_UPLOAD_BINARY.
          if (originalItemSize != freshSize || !serverComputedSha.equals(realSha)) {
            item.size = freshSize;
            item.fingerprint = new Fingerprint(item.fingerprint.algorithm, realSha);
            item.uploadState = ItemSyncState.FAILED_TO_UPLOAD_BINARY_WRONG_METADATA;
            Log.w(TAG, "Recomputed the size and fingerprint for the item " + item + ". Must tell the backend about this");
            dbUtil.updateItem(item);
          } else {
            Log.e(TAG, "Error from the server while uploading " + item + ": wrong file size");
          }
        } else if (status.status == BackendResponseHandler.ERROR_STORAGE_FULL) {
          Log.e(TAG,
                "Error from the server while uploading " + item
                + ". The storage is full. Status is "
                + status.status +": " + status);
          // The finally block still marks the item failed before this exception reaches syncItems.
          throw new BackendResponseHandler.StorageFullException();
        } else {
          Log.e(TAG,
                "Error from the server while uploading " + item + ". Status is " + status.status + ": " + status);
        }
      } else {
        Log.e(TAG, "The upload failed for the item " + item + ". The HTTP status code is  " + statusCode);
        // A non-2xx status is marked failed here as well as in the finally block.
        dbUtil.updateItemState(item.itemId, ItemSyncState.FAILED_TO_UPLOAD_BINARY);
      }
    } catch (SocketTimeoutException ste) {
      Log.e(TAG, "The upload failed for the item " + item + ". Got a timeout", ste);
    } catch (IOException e) {
      Log.e(TAG, "The upload failed for the item " + item + ". An I/O exception", e);
    } catch (Exception e) {
      Log.e(TAG, "The upload failed for the item " + item + ". An unknown exception", e);
    } finally {
      if (!success) {
        // A file found to differ from its metadata keeps that state: its recovery sends the metadata again
        ItemSyncState failedState = item.uploadState == ItemSyncState.FAILED_TO_UPLOAD_BINARY_WRONG_METADATA
            ? item.uploadState : ItemSyncState.FAILED_TO_UPLOAD_BINARY;
        Log.w(TAG, "Mark the item " + item + " as " + failedState);
        dbUtil.updateItemState(item.itemId, failedState);
      }
    }
    return success;
  }

  /** Extract the response of the server in a string format so that can used by GSON */
  private String serverResponseToString(HttpResponse httpServerResponse) throws IOException {
    // The body is decoded as UTF-8, and its lines are joined without separators. That keeps valid
    // JSON parseable, since line breaks are only whitespace there.
    HttpEntity httpEntity = httpServerResponse.getEntity();
    InputStream content = httpEntity.getContent();
    BufferedReader responseReader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
    StringBuilder stringBuilder = new StringBuilder();
    for (; ; ) {
      String tmpLine = responseReader.readLine();
      if (tmpLine == null) {
        break;
      }
      stringBuilder.append(tmpLine);
    }
    return stringBuilder.toString();
  }

  @Override
  protected void markAsFailed(List<Upload> items) {
    TemporaryDbUtil dbUtil = new TemporaryDbUtil(TAG, getContentResolver());
    for (Upload upload : items) {
      // Items already in a failed state keep that state. The others are looked up by their gallery
      // id, taken from the source item id, and set to FAILED_TO_UPLOAD_BINARY.
      if (!ItemSyncState.isFailed(upload.getItem().uploadState)) {
        dbUtil.updateItemStateByGalleryId(Long.valueOf(upload.getSourceItemId()), ItemSyncState.FAILED_TO_UPLOAD_BINARY);
      }
    }
  }

  @Override
  protected String getBroadcastToAnnounceSyncEnd() {
    // Returned to the base class as the broadcast action for the end of a sync.
    return "com.brivelin.android.NEW_FULLY_SYNCED";
  }
}
