package com.brivelin.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.brivelin.core.BriveLinCore;
import com.brivelin.provider.BriveLinContract;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The data transfer object for a label:
 *  + album
 *  + tag.
 *
 * A label is just like an album, unless it's hidden; see
 * {@link #isAlbum()}.
 *
 */
public class Label implements BriveLinCore.CoreResult, InfoEntry {
   public long labelId, ownerId;

   public String label;

   private boolean hidden;

   public ItemInfo itemsInfo;

   private long fallbackCoverGalleryId;

   @Override
   public long getId() {
      return labelId;
   }

   public long getOwnerId() {
      return ownerId;
   }

   @Override
   public String getName() {
      return label;
   }

   @Override
   public String getInfo() {
      // This throws a NullPointerException when itemsInfo was absent from the JSON.
      return label + " (" + itemsInfo.itemCount + ")";
   }

   public boolean isHidden() {
      return hidden;
   }

   @Override
   public ItemInfo getItemsInfo() {
      return itemsInfo;
   }

   @Override
   public long getFallbackCoverGalleryId() {
      return fallbackCoverGalleryId;
   }

   /**
    * This sets the fallback galleryId used as the cover of
    * the label.
    *
    * @param fallbackCoverLocalId The galleryId to set.
    */
   public void setFallbackCoverGalleryId(long fallbackCoverLocalId) {
      fallbackCoverGalleryId = fallbackCoverLocalId;
   }

   /**
    * Creates a POJO from a JSON object. This can be an element
    * representing a single {@link Label}.
    *
    * @param serializedLabel Element to be deserialized.
    * @return A POJO representing serializedLabel.
    */
   public static final Label fromJson(JsonElement serializedLabel) {
      // A new Gson instance is built per call, and the private fields hidden and
      // fallbackCoverGalleryId are filled by reflection.
      Type type = new TypeToken<Label> (){}.getType();
      return new Gson().fromJson(serializedLabel, type);
   }

   /**
    * Creates a POJO array from a JSON object. This must be an
    * array if this method was to work as expected (and parse
    * with no errors).
    *
    * @param serializedLabels An array with elements to be de-serialized.
    * @return A list of POJO's representing the given elements.
    */
   public static final List<Label> fromJsonAsList(JsonElement serializedLabels) {
      Type type = new TypeToken<ArrayList<Label>>(){}.getType();
      return new Gson().fromJson(serializedLabels, type);
   }

   /**
    * The column names here must stay in step with toContentValues and with the column order that
    * fromCursor reads.
    */
   public ContentProviderOperation insertOperation(String userId) {
      // itemsInfo must not be null, or building the operation throws a NullPointerException.
      return ContentProviderOperation.newInsert(BriveLinContract.Labels.CONTENT_URI)
                                            .withValue("label_id", labelId)
                                            .withValue("label_name", label)
                                            .withValue("label_hidden", (hidden ? 1 : 0))
                                            .withValue("label_item_count", itemsInfo.itemCount)
                                            .withValue("label_item_newest", itemsInfo.newestItem)
                                            .withValue("label_item_oldest", itemsInfo.oldestItem)
                                            .withValue("label_last_modified", itemsInfo.lastModified)
                                            .withValue("label_user_id", userId)
                                            .withValue("label_fallback_cover_local_id", fallbackCoverGalleryId)
                                            .build();
   }

   public ContentValues toContentValues(String userId) {
      ContentValues ret = new ContentValues();
      ret.put("label_id", labelId);
      ret.put("label_name", label);
      // Stored as 1 or 0, and fromCursor treats only 1 as hidden.
      ret.put("label_hidden", (hidden ? 1 : 0));
      ret.put("label_item_count", itemsInfo.itemCount);
      ret.put("label_item_newest", itemsInfo.newestItem);
      ret.put("label_item_oldest", itemsInfo.oldestItem);
      ret.put("label_last_modified", itemsInfo.lastModified);
      ret.put("label_user_id", userId);
      ret.put("label_fallback_cover_local_id", fallbackCoverGalleryId);
      return ret;
   }

   /**
    * Removes the values that must not be overwritten on an update.
    */
   public static void insertToUpdate(ContentValues input) {
      // Keeps the row's identity and its locally chosen fallback cover, so a server refresh does
      // not overwrite them.
      input.remove("label_id");
      input.remove("label_fallback_cover_local_id");
   }

   /**
    * Builds a label from the current row of a database cursor.
    *
    * @param cursor The cursor positioned on a label row.
    * @return The label read from the cursor.
    */
   public static Label fromCursor(Cursor cursor) {
      Label ret = new Label();
      ret.itemsInfo = new ItemInfo();
      // Columns are read by position starting at 1, so the cursor's projection must list the label
      // columns in this exact order after column 0.
      ret.labelId = cursor.getLong(1);
      ret.label = cursor.getString(2);
      ret.hidden = (cursor.getLong(3) == 1);
      ret.itemsInfo.itemCount = cursor.getInt(4);
      ret.itemsInfo.newestItem = cursor.getLong(5);
      ret.itemsInfo.oldestItem = cursor.getLong(6);
      ret.itemsInfo.lastModified = cursor.getLong(7);
      ret.fallbackCoverGalleryId = cursor.getLong(8);
      return ret;
   }

   /**
    * Determines if this label represents an album.
    *
    * @return true if it's an album, false otherwise (it's a hidden label).
    */
   public boolean isAlbum() {
      return !hidden;
   }

   @Override
   public String toString() {
      return label + " (ID = <" + labelId + ">" + (hidden ? ", hidden" : "") + ") with "
               + itemsInfo;
   }
}
