/*
 * Serializable comment data with public fromId, created and content fields.
 */
package com.brivelin.model;

import java.io.Serializable;

public class Comment implements Serializable {
	private static final long serialVersionUID = -2104840426610511590L;
	public long fromId;
	public long created;
	public String content;
}
