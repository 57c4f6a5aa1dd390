/*
 * Pairs an Item with its source item ID and a local folder name, all fixed at construction. error
 * has no setter, so getError returns null for any Upload made through the constructor.
 */
package com.brivelin.model;

public class Upload {
	
	private final String sourceItemId;
	private final Item item;
	private final String localFolderName;

	private UploadError error;
	
	
	public Upload(String sourceItemId, Item item, String localFolderName) {
		this.sourceItemId = sourceItemId;
		this.item = item;
		this.localFolderName = localFolderName;
	}


	public String getSourceItemId() {
		return sourceItemId;
	}


	public Item getItem() {
		return item;
	}


	public String getLocalFolderName() {
		return localFolderName;
	}

	
	public UploadError getError() {
		return error;
	}


	@Override
	public String toString() {
		return "upload wrapper for " + item + " (source item ID is " + sourceItemId + ")"; 
	}


	/**
	 * A non-static inner class, so each instance is tied to an enclosing Upload. code and msg have
	 * no setters and print as "code: msg".
	 */
	public class UploadError {
		private int code;
		private String msg;

		public int getCode() {
			return code;
		}
		
		public String getMsg() {
			return msg;
		}
		
		@Override
		public String toString() {
			return code + ": " + msg;
		}
	}

}
