package com.brivelin.model;

/**
 * Holds a user along with its storage and access token.
 *
 */
public class Skeleton {
   public User    user;

   public String  accessToken;

   public Storage storage;

   @Override
   public String toString() {
      return "User " + user + ", storing " + storage + " (access token "
               + (accessToken != null ? "present" : "absent") + ")";
   }

   public boolean isValid() {
      // Every part must be present, and the user must also validate itself.
      return accessToken != null && storage != null && user != null && user.isValid();
   }
}
