/*
 * Pairs a numeric source ID with a string item ID; Item holds arrays of these.
 */
package com.brivelin.model;

import java.io.Serializable;

public class SourceRef implements Serializable {
   private static final long serialVersionUID = 4167722477687506297L;

   public long sourceId;

   public String sourceItemId;
}
