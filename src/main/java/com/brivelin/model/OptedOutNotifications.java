/*
 * Pairs two lists of notification types, one per field, which the constructor stores exactly as it
 * is given them.
 */
package com.brivelin.model;

import java.util.ArrayList;

public class OptedOutNotifications {
	public enum NotificationType {
      DIGEST,
      PROMOTIONAL
   }

	public ArrayList<NotificationType> EMAIL;
	public ArrayList<NotificationType> ANDROID_PUSH;

	public OptedOutNotifications(ArrayList <NotificationType>EMAIL, ArrayList <NotificationType>ANDROID_PUSH) {
		this.EMAIL = EMAIL;
		this.ANDROID_PUSH = ANDROID_PUSH;
	}
}
