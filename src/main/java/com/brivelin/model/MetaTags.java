/*
 * Holds three metadata strings that Gson fills from the JSON keys named in each annotation.
 */
package com.brivelin.model;

import com.google.gson.annotations.SerializedName;

public class MetaTags {
   @SerializedName("Make")
   public String make;

   @SerializedName("Model")
   public String model;

   @SerializedName("Scene Type")
   public String scene_type;
}
