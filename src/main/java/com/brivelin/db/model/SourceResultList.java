/*
 * Linked list of Source entries that callers receive as a DBResult.
 */
package com.brivelin.db.model;

import com.brivelin.model.Source;

import java.util.LinkedList;

public class SourceResultList extends LinkedList<Source> implements
        DBResult {

	private static final long serialVersionUID = -5268315194944157016L;
}
