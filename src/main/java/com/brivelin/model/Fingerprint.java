/*
 * Immutable, serializable pair of a numeric algorithm code and a value string, both set once in
 * the constructor.
 */
package com.brivelin.model;

import java.io.Serializable;

public class Fingerprint implements Serializable {
	
	private static final long serialVersionUID = 3743554009896664432L;
	
	public final long algorithm;
	public final String value;
	
	public Fingerprint(long algorithm, String value) {
		this.algorithm = algorithm;
		this.value = value;
	}
}
