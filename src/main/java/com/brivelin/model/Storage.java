/*
 * Exposes the head revision and total item count read-only; with no setters or constructor, both
 * stay zero unless filled by reflection.
 */
package com.brivelin.model;

public class       Storage {
   private long    headRevision, totalItems;

   public long getHeadRevision() {
      return headRevision;
   }

   public long getTotalItems() {
      return totalItems;
   }

   @Override
   public String toString() {
      return " a total of " + totalItems + " items, at the revision " + headRevision;
   }
}
