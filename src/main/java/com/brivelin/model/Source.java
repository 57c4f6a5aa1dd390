package com.brivelin.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.brivelin.provider.BriveLinContract;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class for the fields of a backend's source of Items.
 *
 * @see Item
 */
public class Source implements InfoEntry {
   public long id;

   public String type, description, name, icon;

   public ItemInfo itemsInfo;

   @Override
   public long getId() {
      return id;
   }

   @Override
   public String getInfo() {
      return getName();
   }

   public String getDescription() {
      return description;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public ItemInfo getItemsInfo() {
      return itemsInfo;
   }

   @Override
   public long getFallbackCoverGalleryId() {
      // Sources have no fallback cover; 0 is returned as the "none" value.
      return 0;
   }

   @Override
   public String toString() {
      return id + " (" + name + ", type " + type + ")";
   }

   /**
    * Creates a POJO from a JSON object. This can be an element
    * representing a single {@link Source}.
    *
    * @param serializedSource Element to be deserialized.
    * @return A POJO representing serializedSource.
    */
   public static final Source fromJson(JsonElement serializedSource) {
      Type type = new TypeToken<Source> (){}.getType();
      return new Gson().fromJson(serializedSource, type);
   }

   /**
    * Creates a POJO array from a JSON object. This must be an
    * array if this method was to work as expected (and parse
    * with no errors).
    *
    * @param serializedSources An array with elements to be de-serialized.
    * @return A list of POJO's representing the given elements.
    */
   public static final List<Source> fromJsonAsList(JsonElement serializedSources) {
      Type type = new TypeToken<ArrayList<Source>> (){}.getType();
      return new Gson().fromJson(serializedSources, type);
   }

   /**
    * Creates an {@link ContentProviderOperation} that has all the fields
    * set, according to the database's columns.
    *
    * @param userId The userId of the user that owns/logged in the source.
    * @return A fully-set insert operation of the entry.
    */
   public ContentProviderOperation insertOperation(long userId) {
      // The userId is a long here but a String in toContentValues; both are written to
      // source_user_id.
      return ContentProviderOperation.newInsert(BriveLinContract.Sources.CONTENT_URI)
                                           .withValue("source_id", id)
                                           .withValue("source_name", name)
                                           .withValue("source_type", type)
                                           .withValue("description", description)
                                           .withValue("source_icon", icon)
                                           .withValue("source_item_count", itemsInfo.itemCount)
                                           .withValue("source_item_newest", itemsInfo.newestItem)
                                           .withValue("source_item_oldest", itemsInfo.oldestItem)
                                           .withValue("source_last_modified", itemsInfo.lastModified)
                                           .withValue("source_user_id", userId)
                                           .build();
   }

   public ContentValues toContentValues(String userId) {
      ContentValues ret = new ContentValues();
      ret.put("source_id", id);
      ret.put("source_name", name);
      ret.put("source_type", type);
      ret.put("description", description);
      ret.put("source_icon", icon);
      ret.put("source_item_count", itemsInfo.itemCount);
      ret.put("source_item_newest", itemsInfo.newestItem);
      ret.put("source_item_oldest", itemsInfo.oldestItem);
      ret.put("source_last_modified", itemsInfo.lastModified);
      ret.put("source_user_id", userId);
      return ret;
   }
}
