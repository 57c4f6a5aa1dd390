/*
 * Plain data holder for a coupon's processed date and display id.
 */
package com.brivelin.model;

public class Coupon {
	public long processedDate;
	public String displayId;
}
