package com.brivelin.model;

/**
 * This class groups the information of an album or covered Item.
 */
public class ItemInfo {
   /**
    * A sentinel for an absent newest or oldest item, used when a source or album has no items.
    */
   public static final long UNKNOWN_ID = -1;

   public int    itemCount;
   public long   newestItem, oldestItem, lastModified;

   /**
    * Constructs the information about a covered source or album.
    * Items' counter can be zero, and the ids be {@link #UNKNOWN_ID}.
    */
   public ItemInfo(int itemCount, long newestId, long oldestId, long lastModified) {
      this.itemCount = itemCount;
      this.newestItem = newestId;
      this.oldestItem = oldestId;
      this.lastModified = lastModified;
   }

   /**
    * Default constructor to support JSON-to-POJO operations by
    * reflection, such as GSON.
    */
   public ItemInfo() {}

   /**
    * Gets the total number of covered items.
    */
   public int getItemCount() {
      return itemCount;
   }

   /**
    * Gets the newest item of the covered source or album. If
    * there are no items, the value returned will be
    * {@link #UNKNOWN_ID}.
    */
   public long getNewestItem() {
      return newestItem;
   }

   /**
    * Gets the time of the last modification.
    */
   public long getLastModified() {
      return lastModified;
   }

   @Override
   public String toString() {
      // The cover is inferred from newestItem alone; any value other than UNKNOWN_ID counts as
      // having a cover.
      return itemCount + " items and " + (newestItem == UNKNOWN_ID ? "no cover" : "a cover");
   }
}
