package com.facebook;

/**
 * Stands in for the Facebook SDK 3.x SessionState (sign-in service, see Session): the states a
 * stand-in Session goes through.
 */
public enum SessionState {
	/**
	 * The SDK also has OPENING, CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED, the last counting
	 * as opened.
	 */
	CREATED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
