/*
 * Pairs a counter name with an integer value, where a name covers one sync state or a group of
 * them. A counter built from a raw state ID goes through ItemSyncState.fromId and then to the
 * single-state name with the same ID, so grouped names are reached only through the public
 * name-based constructor.
 */
package com.brivelin.model;

public class StatisticsCounter {
   private final StatisticsCounterName name;

   private final int value;

   public StatisticsCounterName getName() {
      return name;
   }

   public int getValue() {
      return value;
   }

   /**
    * Throws IllegalArgumentException if the ID has no ItemSyncState or no single-state name; for
    * example, ID 5 appears only in FAILED_ITEMS, so it fails.
    */
   public StatisticsCounter(int syncStateId, int value) {
      this(ItemSyncState.fromId(syncStateId), value);
   }

   private StatisticsCounter(ItemSyncState name, int value) {
      this(StatisticsCounterName.fromSyncState(name), value);
   }

   public StatisticsCounter(StatisticsCounterName name, int value) {
      this.name = name;
      this.value = value;
   }

   /**
    * This enumeration represents a set of ItemSyncState identifiers
    * or a single one.
    *
    */
   public static enum StatisticsCounterName {
      JUST_DISCOVERED(ItemSyncState.JUST_DISCOVERED.getId()),

      PARTIALLY_SYNCED(ItemSyncState.PARTIALLY_SYNCED.getId()),

      UPLOADING_BINARY(ItemSyncState.UPLOADING_BINARY.getId()),

      FULLY_SYNCED(ItemSyncState.FULLY_SYNCED.getId()),

      FAILED_ITEMS(ItemSyncState.FAILED_TO_UPLOAD_METADATA.getId(), ItemSyncState.FAILED_TO_UPLOAD_BINARY.getId(),
                   ItemSyncState.INVALID_UNKNOWN.getId(), ItemSyncState.INVALID_TOO_SMALL.getId(),
                   ItemSyncState.INVALID_TOO_LARGE.getId(), ItemSyncState.INVALID_IO.getId(),
                   ItemSyncState.INVALID_EMPTY_FILE.getId()),

      /**
       * Shares IDs 2 and 4 with the single-state names, so one state can be counted under more
       * than one name.
       */
      SYNCING(ItemSyncState.PARTIALLY_SYNCED.getId(), ItemSyncState.UPLOADING_BINARY.getId());

      private final int[] stateIds;

      private final boolean isAggregated;

      public int[] getId() {
         return stateIds;
      }

      public boolean isAggregated() {
         return isAggregated;
      }

      StatisticsCounterName(int stateId) {
         this.stateIds = new int[] {
            stateId
         };
         this.isAggregated = false;
      }

      /**
       * A call with one int binds to the int constructor rather than this one, so only lists of
       * two or more IDs come here and are marked aggregated.
       */
      StatisticsCounterName(int... states) {
         this.stateIds = states;
         this.isAggregated = states.length > 1;
      }

      private static StatisticsCounterName fromSyncState(ItemSyncState stateName) {
         for (StatisticsCounterName syncState : StatisticsCounterName.values()) {
            // Skips aggregated names, so an ID never resolves to a group; the first plain name
            // whose only ID matches is returned.
            if (!syncState.isAggregated && syncState.stateIds[0] == stateName.getId()) {
               return syncState;
            }
         }
         throw new IllegalArgumentException("No plain counter for the ItemSyncState " + stateName);
      }
   }
}
