/*
 * Collects ContentProviderResult entries from a batch so they can be returned as a DBResult.
 */
package com.brivelin.db.model;

import android.content.ContentProviderResult;

import java.util.ArrayList;

public class BatchResultList extends ArrayList<ContentProviderResult> implements
		DBResult {

	private static final long serialVersionUID = -2318142171924661838L;
}
