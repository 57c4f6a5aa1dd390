/*
 * Holds Label values as a list usable wherever a DBResult is expected.
 */
package com.brivelin.db.model;

import com.brivelin.model.Label;

import java.util.ArrayList;

public class AlbumResultList extends ArrayList<Label> implements
        DBResult {

	private static final long serialVersionUID = -5606592875972764186L;
}
