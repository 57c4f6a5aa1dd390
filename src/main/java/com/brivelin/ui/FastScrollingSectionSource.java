package com.brivelin.ui;

/**
 * This interface denotes class that is the source for data for the sections
 */
public interface FastScrollingSectionSource {

	/**
	 * Gets the total photos that unfold this source section
	 * 
	 * @return The number of photos in section
	 */
	public int getTotalPhotos();

	/**
	 * Gets a unique identifier of the source that this section is symbolizing
	 * 
	 * @return The item identifier this section
	 */
	public int getIdentifier();

	/**
	 * Returns user friendly message to show on UI
	 * 
	 * @return The message for the user
	 */
	public String getUserMessage();
}
