package com.brivelin.model;

/**
 * This enum groups the different states that a Item can have when
 * syncing to and from the backend.
 * 
 * @see Item#uploadState
 *
 */
public enum ItemSyncState {
   /**
    * Indicates that a Item is just found in disk, and it's not yet
    * synced to the backend.
    */
   JUST_DISCOVERED(1, null),

   /**
    * Indicates that a Item has an item ID on the backend, but its
    * binary data is not uploaded yet.
    */
   PARTIALLY_SYNCED(2, null),

   /**
    * Indicates that this Item is currently being uploaded.
    */
   UPLOADING_BINARY(4, PARTIALLY_SYNCED),

   /**
    * Indicates that a Item has finished syncing.
    */
   FULLY_SYNCED(0, null),

   /**
    * Indicates that a Item failed to upload its metadata.
    */
   FAILED_TO_UPLOAD_METADATA(5, JUST_DISCOVERED),

   /**
    * Indicates that a Item succeeded to upload its metadata,
    * but failed to upload the actual binary data.
    */
   FAILED_TO_UPLOAD_BINARY(6, PARTIALLY_SYNCED),

   /**
    * Indicates that a Item failed to upload its metadata and,
    * as well, its binary because no item ID has been
    * returned (or set).
    */
   FAILED_TO_UPLOAD_BINARY_WRONG_METADATA(-7, JUST_DISCOVERED),

   /**
    * Indicates that this Item is invalid for an unknown reason.
    */
   INVALID_UNKNOWN(-1, JUST_DISCOVERED),

   /**
    * Indicates that this Item's file is outside the boundary of
    * the minimum value allowed.
    */
   INVALID_TOO_SMALL(-2, null),

   /**
    * Indicates that this Item's file is outside the boundary of
    * the maximum value allowed.
    */
   INVALID_TOO_LARGE(-3, null),

   /**
    * Indicates an I/O error while checking the validity of the
    * local path of this Item.
    */
   INVALID_IO(-4, JUST_DISCOVERED),

   /**
    * Indicates that a Item does not have a file or is
    * empty.
    */
   INVALID_EMPTY_FILE(-5, JUST_DISCOVERED);

   private final int id;

   /**
    * The state that an item in this state can be moved back to, or null when it cannot be
    * recovered.
    */
   private final ItemSyncState recoverTo;

   ItemSyncState(int id, ItemSyncState recoverTo) {
      this.id = id;
      this.recoverTo = recoverTo;
   }

   /**
    * Gets the numeric identifier representing this state.
    */
   public int getId() {
      return id;
   }

   /**
    * If this method returns something other than {@code null} it
    * means that the invalid item may be tweaked externally (this
    * is to say, by the user) so that it becomes valid and can be
    * processed again.
    *
    * @return A state which this item may be recovered to, or {@code null} if it's not recoverable.
    */
   public ItemSyncState getRecoverTo() {
      return recoverTo;
   }

   /**
    * Check if this {@link ItemSyncState state} represents a failure
    * due to a invalid file.
    *
    * @param syncState
    *           The sync state to verify.
    * @return true if this is an invalid state.
    */
   public static boolean isInvalid(ItemSyncState syncState) {
      // FAILED_* states are not covered here; they are reported by isFailed instead.
      return (INVALID_UNKNOWN.equals(syncState) || INVALID_TOO_SMALL.equals(syncState)
               || INVALID_TOO_LARGE.equals(syncState) || INVALID_IO.equals(syncState) || INVALID_EMPTY_FILE
                  .equals(syncState));
   }

   /**
    * Check if this {@link ItemSyncState state} represents a failure
    * during a sync operation.
    *
    * @param syncState
    *           The sync state to verify.
    * @return true if this is a failure state sync state.
    */
   public static boolean isFailed(ItemSyncState syncState) {
      return (FAILED_TO_UPLOAD_METADATA.equals(syncState) || FAILED_TO_UPLOAD_BINARY.equals(syncState)
               || FAILED_TO_UPLOAD_BINARY_WRONG_METADATA.equals(syncState));
   }

   /**
    * Infer the sync state from the given item attributes. <br>
    * <br>
    * This method does not implement any business logic only infers valid sync states from the attributes.
    *
    * @param item
    *           The item to inspect.
    * @return the inferred sync state.
    */
   public static ItemSyncState inferFromItem(Item item) {
      // No backend ID means just discovered; an ID with uploadedSize 0 means only the metadata
      // exists. UPLOADING and failure states are never inferred.
      return ((item.itemId == 0) ? JUST_DISCOVERED : ((item.uploadedSize == 0) ? PARTIALLY_SYNCED : FULLY_SYNCED));
   }

   /**
    * Retrieves the instance matching a given identifier.
    *
    * @param id
    *           The identifier to look for.
    * @return The state matching {@code id}.
    * @throws IllegalArgumentException
    *            if the id is not defined in this enumeration.
    */
   public static ItemSyncState fromId(int id) {
      // A linear scan over all constants, which is fine for this small enum; ids must stay unique
      // or the first match wins.
      for (ItemSyncState syncState : ItemSyncState.values()) {
         if (syncState.getId() == id) {
            return syncState;
         }
      }
      throw new IllegalArgumentException("No state for the ID " + id);
   }
}
