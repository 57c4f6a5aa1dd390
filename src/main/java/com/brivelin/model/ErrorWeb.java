/*
 * Plain holder pairing an error description with a URL.
 */
package com.brivelin.model;

public class ErrorWeb {
	public String description;
	public String url;
}
