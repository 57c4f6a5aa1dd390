/*
 * Mutable user record with public fields that callers read and write directly. The name, email and
 * ID are combined only in toString.
 */
package com.brivelin.model;

import java.util.List;

public class User {
	public String username;
	public String firstName, lastName, email, currentCountry;
	public long userId, accountActivated, accountCreated;
	public Subscription subscription;
	public List<Service> services;
	public List<Device> devices;
	public List<Coupon> coupons;
	public OptedOutNotifications optedOutNotifications;
	public boolean registrationCompleted;
	
	
	@Override
	public String toString() {
		return firstName + ' ' + lastName + " <" + email + "> [" + userId + "]"; 
	}
	
	/**
	 * Only checks that the services and devices lists exist, so empty lists still pass.
	 */
	public boolean isValid() {
		return services != null && devices != null;
	}
}
