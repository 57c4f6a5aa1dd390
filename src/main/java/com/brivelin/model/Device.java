/*
 * Public-field holder for a device's details, including push settings. toString prints deviceId,
 * the private name and deviceType.
 */
package com.brivelin.model;

public class Device {
	public String model;
	public String deviceType;
	public String itemType;
	public String pushToken;
	public boolean pushEnabled;
	public String clientId;
	public long deviceId;
	
	public static final String DEVICE_TYPE_DESKTOP = "desktop";
	
	/**
	 * Has no setter here and is read only by toString.
	 */
	private String name;
	
	@Override
	public String toString() {
		return new StringBuilder().append(deviceId)
				.append(" (")
				.append(name)
				.append(", type ")
				.append(deviceType)
				.append(")")
				.toString();
	}
}
