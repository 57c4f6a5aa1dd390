package com.brivelin.model;

import java.io.Serializable;

/**
 * This class keeps the information about a "like" in
 * the backend.
 * 
 */
public class Like implements Serializable {
   private static final long serialVersionUID = -6259912785773543610L;

   /**
    * The fields are named after the backend JSON.
    */
   public long fromId, created;
}
