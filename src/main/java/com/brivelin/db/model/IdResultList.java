/*
 * Carries a list of long identifiers back as a DBResult.
 */
package com.brivelin.db.model;

import java.util.ArrayList;

public class IdResultList extends ArrayList<Long> implements DBResult {
	
	private static final long serialVersionUID = -608311567722567308L;
	
}
