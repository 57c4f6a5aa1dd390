/*
 * Part of the backend stand-in (see BackendServer): the records it keeps in memory. Field names
 * are the JSON keys the app's Gson models read; transient fields stay on the server.
 */
package com.brivelin.stub.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Model {
	private Model() {
	}

	static class User {
		long userId;
		String username, firstName, lastName, email, currentCountry;
		long accountActivated, accountCreated;
		boolean registrationCompleted;
		Subscription subscription;
		List<Service> services = new ArrayList<Service>();
		List<Device> devices = new ArrayList<Device>();
		List<Coupon> coupons = new ArrayList<Coupon>();
		Map<String, List<String>> optedOutNotifications = new LinkedHashMap<String, List<String>>();
		transient String password, phoneNumber, accountCategory;
		transient boolean trialUsed;
		transient long headRevision, lastSession;
	}

	static class Subscription {
		String accountType, accountCategory;
		boolean autoRenew, billingDataValid;
		String billingMode, billingProvider;
		BillingData billingData;
		long validUntil;
		Subscription nextSubscription;
	}

	static class BillingData {
		String productId, purchaseState;
	}

	static class Service {
		long serviceId, expired;
		String fullName, itemType, serviceName, serviceUserId, vanityName, applicationId;
		boolean valid;
		transient String accessToken;
		transient long sourceId;
	}

	static class Device {
		long deviceId;
		String model, deviceType, itemType, pushToken, clientId, name;
		boolean pushEnabled;
		transient String appVersion, osType, osVersion;
		transient long sourceId;
	}

	static class Coupon {
		String displayId;
		long processedDate;
	}

	static class Storage {
		long headRevision, totalItems;
	}

	static class ItemInfo {
		int itemCount;
		long newestItem = -1, oldestItem = -1, lastModified;
	}

	static class Source {
		long id;
		String type, name, description, icon;
		ItemInfo itemsInfo;
		transient long ownerId;
	}

	static class Label {
		long labelId, ownerId;
		String label;
		boolean hidden;
		String permission;
		ItemInfo itemsInfo;
	}

	static class Fingerprint {
		long algorithm;
		String value;
	}

	static class SourceRef {
		long sourceId;
		String sourceItemId;
	}

	static class Item {
		long itemId, ownerId, revision;
		String type, contentType, caption;
		long size, created, modified, uploaded, uploadedSize;
		boolean deleted;
		int width, height;
		long[] labels = new long[0];
		SourceRef[] sources = new SourceRef[0];
		Fingerprint fingerprint;
		Object[] comments = new Object[0];
		Object[] likes = new Object[0];
		transient byte[] data;
	}

	/** One entry of the metadata upload, request and answer alike. */
	static class Upload {
		String sourceItemId, localFolderName;
		Item item;
		UploadError error;
	}

	static class UploadError {
		int code;
		String msg;

		UploadError(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}
	}

	static class Revision {
		long minRevision, maxRevision, minUploaded, maxUploaded, minModified, maxModified, minCreated, maxCreated;
		Storage storage;
		List<Item> items = new ArrayList<Item>();
	}

	/** A plan of the data file, served as it is. */
	static class Plan {
		String id, name, categoryId, promoId;
		int sizeLimit, itemLimit, daysLimit;
		boolean visible, developer, bestValue, promo;
		int rank;
		List<BillingMode> billingModes = new ArrayList<BillingMode>();
	}

	static class BillingMode {
		float price;
		String mode;
		List<BillingProvider> providers = new ArrayList<BillingProvider>();
	}

	static class BillingProvider {
		String providerName, providerProductId;
	}

	/** The data file: account categories, plans and the coupons the backend knows. */
	static class Data {
		String defaultCategory;
		List<Plan> plans = new ArrayList<Plan>();
		List<String> coupons = new ArrayList<String>();
	}
}
