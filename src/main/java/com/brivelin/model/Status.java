/*
 * Holds a response's message, version and numeric status code, and keeps its data as an unparsed
 * JsonElement.
 */
package com.brivelin.model;

import com.google.gson.JsonElement;

public class Status {
   public String       msg, version;

   public int          status;

   public JsonElement  data;

   @Override
   public String toString() {
      return msg + " [code " + status + "]";
   }
}
