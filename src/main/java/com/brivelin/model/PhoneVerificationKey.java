package com.brivelin.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.brivelin.core.BriveLinCore;

import java.lang.reflect.Type;

/**
 * A data transfer object for a phone verification key.
 *
 */
public class PhoneVerificationKey implements BriveLinCore.CoreResult {
   private final String key;

   private final int version;

   /**
    * The constructor is private; instances are produced by Gson through fromJson.
    */
   private PhoneVerificationKey(String key, int version) {
      this.key = key;
      this.version = version;
   }

   public String getKey() {
      return key;
   }

   public int getVersion() {
      return version;
   }

   /**
    * Creates a POJO from a JSON object. This can be an element
    * representing a single {@link PhoneVerificationKey}.
    *
    * @param jsonResponse Element to be deserialized.
    * @return A POJO representing the {@code key} and {@code version} elements.
    */
   public static final PhoneVerificationKey fromJson(JsonElement jsonResponse) {
      Type type = new TypeToken<PhoneVerificationKey>(){}.getType();
      return new Gson().fromJson(jsonResponse, type);
   }

   @Override
   public String toString() {
      // The key appears in plain text in the output of toString.
      return key + " (version " + version + ")";
   }
}
