package com.brivelin.model;

import java.io.Serializable;

/**
 * This class models a typical item that is hosted in any
 * of the storages of the backend.  All fields are named after
 * the API JSON responses, so that it can be automatically
 * converted to and from JSON.
 */
public class Item implements Serializable {
   /**
    * Changing this value makes previously serialized Item instances fail to deserialize.
    */
   private static final long serialVersionUID = 364413634080296449L;

   public long revision;

   /**
    * This is the ID of the owner of the item.
    */
   public long ownerId;

   /**
    * The type of an item.
    */
   public String type;

   public Comment[] comments;

   /**
    * The real MIME content type of the item.
    */
   public String contentType;

   public String caption;

   /**
    * The size of the original item, in bytes.
    */
   public long size;

   public long created;

   public long modified;

   public long uploadedSize;

   public long uploaded;

   public boolean deleted;

   public Like[] likes;

   /**
    * This is the global ID in the backend's storage system.
    */
   public long itemId;

   /**
    * This is an array of the labels applied. It may be null.
    */
   public long[] labels;

   public SourceRef[] sources;

   public int width;

   public int height;

   /**
    * This is the ID of the existing Gallery in the local database.
    */
   public long galleryID;

   /**
    * This keeps the original full filename of the item.
    */
   public String localPath;

   /**
    * This is the ID of the local database row when the item was
    * originally found in the device. Conversely, the ID of an
    * item on the Web is found on itemId.
    */
   public long localDbID;

   /**
    * This field indicates the sync state of the item; it can be any of
    * the values specified on ItemSyncState. An item is fully uploaded
    * to the server if uploadState == ItemSyncState.FULLY_SYNCED.
    */
   public ItemSyncState uploadState;

   public Fingerprint fingerprint;

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      String name = caption;
      // The file name taken from localPath is shown in preference to the caption; with no
      // localPath the caption is used, even if null.
      if (localPath != null && !localPath.isEmpty()) {
         // The split is on "/" only, so "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path ending in "/"
         // yields no usable last segment.
         String[] results = localPath.split("/");
         name = results[results.length-1];
      }
      sb.append(name);
      sb.append(" (");
      // An itemId of 0 means the item has no backend ID yet, matching ItemSyncState.inferFromItem.
      sb.append("ID = " + (itemId == 0 ? "<none>" : itemId));
      // Integer division truncates, so a size of 2047 bytes prints as "1 KB".
      sb.append(", " + size / 1024 + " KB");
      sb.append(", " + uploadState);
      sb.append(deleted ? ", " + "<deleted>" : "");
      sb.append(")");
      return sb.toString();
   }
}
