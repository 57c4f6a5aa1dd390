/*
 * Plain message holding a date and a user id as public long fields.
 */
package com.brivelin.model;

public class AccountTypeChangedMessage {
	public long date;
	public long userId;
}
