package com.brivelin.model;

/**
 * This class keeps the information about a "service" in
 * the backend.
 * 
 */
public class       Service {
   /**
    * The field names follow the backend JSON.
    */
   public long     serviceId, expired;

   public String   fullName, itemType, serviceName, serviceUserId, vanityName,
                   applicationId;

   public boolean  valid;
}
