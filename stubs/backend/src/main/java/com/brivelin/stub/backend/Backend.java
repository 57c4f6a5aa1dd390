/*
 * Part of the backend stand-in (see BackendServer): the in-memory state and the work of each
 * endpoint the app calls. Paths are relative to the API URL; answers are the envelope
 * {status,msg,version,data} with the backend's own error codes, except the raw image bytes.
 */
package com.brivelin.stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Backend {
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final String APP_SECRET = "YOUR_APP_ACCESS_TOKEN";
	static final String VERSION = "1.0";

	static final int OK = 0;
	static final int INVALID_APPLICATION = 1001;
	static final int ALREADY_USER = 1002;
	static final int USER_NO_MATCH = 1003;
	static final int UNKNOWN_ENTITY = 1006;
	static final int LABEL_ALREADY_EXISTS = 1010;
	static final int INVALID_PARAMETER = 1023;
	static final int MAX_LIMIT_REQUEST = 1024;
	static final int INCONSISTENT_FILE_SIZE = 1026;
	static final int SERVICE_ALREADY_CONNECTED = 1031;
	static final int ITEM_TOO_LARGE = 1033;
	static final int ALREADY_PREMIUM = 1035;
	static final int STORAGE_FULL = 1038;
	static final int ITEM_TOO_SMALL = 1043;
	static final int EMPTY_UPLOAD_FILE_BODY = 1046;
	static final int PHONE_VERIFICATION_SENT_FAILED = 1052;
	static final int USER_HAS_NO_VERIFIED_NUMBER = 1054;
	static final int PHONE_VERIFICATION_FAILED = 1055;

	/** The largest and smallest photo the metadata upload takes, in bytes. */
	static final long MAX_ITEM_SIZE = 100L * 1024 * 1024;
	static final long MIN_ITEM_SIZE = 1;
	/** Items of one revision page. */
	static final int PAGE_SIZE = 50;
	static final long DAY = 24L * 60 * 60 * 1000;

	private final Gson gson = new GsonBuilder().create();
	private final Model.Data data;
	private final SecureRandom random = new SecureRandom();

	private long nextId = 1;
	private final Map<Long, Model.User> users = new LinkedHashMap<Long, Model.User>();
	/** access token to {userId, deviceId} */
	private final Map<String, long[]> sessions = new HashMap<String, long[]>();
	private final Map<Long, Model.Label> labels = new LinkedHashMap<Long, Model.Label>();
	private final Map<Long, Model.Source> sources = new LinkedHashMap<Long, Model.Source>();
	private final Map<Long, Model.Item> items = new LinkedHashMap<Long, Model.Item>();
	/** phone number to its last verification: key, version, code */
	private final Map<String, String[]> verifications = new HashMap<String, String[]>();
	private final List<String> outbox = new ArrayList<String>();

	Backend() {
		data = gson.fromJson(new InputStreamReader(Backend.class.getResourceAsStream("backend-data.json"), UTF8),
				Model.Data.class);
	}

	static class Request {
		final String method;
		final List<String> path = new ArrayList<String>();
		final Map<String, List<String>> query;
		final Map<String, List<String>> form;
		final String contentType, authorization;
		final byte[] body;

		Request(String method, String rawPath, String rawQuery, String contentType, String authorization,
				byte[] body) {
			this.method = method;
			for (String segment : rawPath.split("/")) {
				if (segment.length() > 0) {
					path.add(decode(segment.replace("+", "%2B")));
				}
			}
			this.query = parseForm(rawQuery);
			this.contentType = contentType == null ? "" : contentType;
			this.authorization = authorization;
			this.body = body;
			this.form = this.contentType.startsWith("application/x-www-form-urlencoded") || this.contentType.isEmpty()
					? parseForm(new String(body, UTF8)) : new HashMap<String, List<String>>();
		}

		String param(String name) {
			List<String> values = form.get(name);
			if (values == null) {
				values = query.get(name);
			}
			return values == null ? null : values.get(values.size() - 1);
		}

		/** The parameter, or the given value when it is not sent. */
		String param(String name, String otherwise) {
			String value = param(name);
			return value != null ? value : otherwise;
		}

		List<String> params(String name) {
			List<String> values = form.get(name);
			return values == null ? Collections.<String>emptyList() : values;
		}

		String segment(int i) {
			return i < path.size() ? path.get(i) : null;
		}
	}

	static class Response {
		final int httpStatus;
		final String contentType;
		final byte[] body;

		Response(int httpStatus, String contentType, byte[] body) {
			this.httpStatus = httpStatus;
			this.contentType = contentType;
			this.body = body;
		}
	}

	/** A refusal: the backend's error code, and the HTTP status it goes with. */
	static class ApiError extends RuntimeException {
		final int code, httpStatus;

		ApiError(int code, String msg) {
			this(code, 200, msg);
		}

		ApiError(int code, int httpStatus, String msg) {
			super(msg);
			this.code = code;
			this.httpStatus = httpStatus;
		}
	}

	/** Raw bytes answered without the envelope. */
	static class Raw {
		final String contentType;
		final byte[] bytes;

		Raw(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	synchronized Response handle(Request request) {
		try {
			Object result = route(request);
			if (result instanceof Raw) {
				return new Response(200, ((Raw) result).contentType, ((Raw) result).bytes);
			}
			return envelope(200, OK, "OK", result);
		} catch (ApiError e) {
			return envelope(e.httpStatus, e.code, e.getMessage(), null);
		}
	}

	private Response envelope(int httpStatus, int status, String msg, Object result) {
		JsonObject json = new JsonObject();
		json.addProperty("status", status);
		json.addProperty("msg", msg);
		json.addProperty("version", VERSION);
		json.add("data", result == null ? JsonNull.INSTANCE
				: result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result));
		return new Response(httpStatus, "application/json; charset=utf-8", json.toString().getBytes(UTF8));
	}

	private Object route(Request r) {
		String first = r.segment(0);
		int n = r.path.size();
		if ("users".equals(first) && n == 1 && isPost(r)) {
			return signup(appSecret(r), null);
		}
		if ("users".equals(first) && n == 2 && "resetPassword".equals(r.segment(1)) && isPost(r)) {
			return resetPassword(appSecret(r));
		}
		if ("auth".equals(first) && n == 1 && isPost(r)) {
			return login(appSecret(r));
		}
		if ("auth".equals(first) && n == 2 && "phone".equals(r.segment(1)) && isPost(r)) {
			return signupWithPhone(appSecret(r));
		}
		if ("services".equals(first) && n == 5 && "exchange".equals(r.segment(3)) && isPost(r)) {
			return exchangeServiceToken(appSecret(r), r.segment(1));
		}
		if ("accounts".equals(first) && n == 2 && "categories".equals(r.segment(1)) && isGet(r)) {
			appSecret(r);
			return categoryList();
		}
		if ("phone".equals(first) && n == 3 && "verify".equals(r.segment(2)) && isPost(r)) {
			appSecret(r);
			return verifyPhone(r.segment(1));
		}
		if ("users".equals(first) && n >= 2) {
			Model.User user = authorized(r);
			long[] session = sessions.get(token(r));
			return userCall(r, user, session[1]);
		}
		throw new ApiError(UNKNOWN_ENTITY, 404, "No such endpoint: " + r.method + " " + r.path);
	}

	private Object userCall(Request r, Model.User user, long deviceId) {
		String what = r.segment(2), a = r.segment(3), b = r.segment(4);
		int n = r.path.size();
		if (n == 2 && isGet(r)) {
			return loginData(user, token(r));
		}
		if ("session".equals(what) && n == 3 && isPost(r)) {
			return trackSession(r, user);
		}
		if ("subscription".equals(what)) {
			if (n == 3 && isPost(r)) {
				return changeSubscription(r, user);
			} else if (n == 3 && isDelete(r)) {
				return unsubscribe(r, user);
			} else if (n == 4 && isPost(r)) {
				return purchase(r, user, a);
			}
		}
		if ("accounts".equals(what) && "types".equals(a) && n == 4 && isGet(r)) {
			return plansOf(user);
		}
		if ("sources".equals(what) && isGet(r)) {
			if (n == 3) {
				return sourcesWithInfo(sourcesOf(user));
			} else if (n == 4) {
				return withInfo(source(user, id(a)));
			}
		}
		if ("services".equals(what)) {
			if (n == 3 && isPost(r)) {
				return addService(r, user);
			} else if (n == 4 && isDelete(r)) {
				return deleteService(user, id(a));
			}
		}
		if ("coupon".equals(what) && n == 3) {
			if (isPost(r)) {
				return redeemCoupon(user, required(r, "couponDisplayId"));
			} else if (isDelete(r)) {
				return deleteCoupon(user, required(r, "couponDisplayId"));
			}
		}
		if ("labels".equals(what)) {
			if (n == 3 && isGet(r)) {
				return withInfo(labelsOf(user));
			} else if (n == 3 && isPost(r)) {
				return addLabel(r, user);
			} else if (n == 4 && isGet(r)) {
				return withInfo(label(user, id(a)));
			} else if (n == 4 && isPost(r)) {
				return updateLabel(r, label(user, id(a)));
			} else if (n == 4 && isDelete(r)) {
				return deleteLabels(user, ids(a));
			} else if (n == 6 && "items".equals(b) && isDelete(r)) {
				return removeLabelFromItems(user, label(user, id(a)), ids(r.segment(5)));
			}
		}
		if ("images".equals(what)) {
			if (n == 3 && isGet(r)) {
				return revisions(r, user);
			} else if (n == 3 && isPost(r)) {
				return uploadMetadata(r, user, device(user, deviceId));
			} else if (n == 4 && isDelete(r)) {
				return deleteItems(user, ids(a));
			} else if (n == 5 && "labels".equals(b) && isPost(r)) {
				return addLabelsToItems(user, ids(a), r.params("label"));
			} else if (n == 5 && "metaTags".equals(b) && isGet(r)) {
				return metaTags(item(user, id(a)));
			} else if (n == 5 && "raw".equals(b) && isPost(r)) {
				return uploadRaw(r, user, item(user, id(a)));
			} else if (n == 6 && "raw".equals(b) && isGet(r)) {
				return raw(item(user, id(a)), r.segment(5));
			}
		}
		if ("invite".equals(what) && "device".equals(a) && n == 5 && isPost(r)) {
			outbox.add(mailOf(user) + ": get the " + b + " uploader");
			return true;
		}
		if ("messaging".equals(what) && "optout".equals(a) && n == 4 && isPost(r)) {
			return optOut(r, user);
		}
		throw new ApiError(UNKNOWN_ENTITY, 404, "No such endpoint: " + r.method + " " + r.path);
	}

	private static boolean isGet(Request r) {
		return "GET".equals(r.method);
	}

	private static boolean isPost(Request r) {
		return "POST".equals(r.method);
	}

	private static boolean isDelete(Request r) {
		return "DELETE".equals(r.method);
	}

	// ---- authorization

	private static String token(Request r) {
		String header = r.authorization;
		return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()).trim() : null;
	}

	/** The calls made before sign-in carry the app's own secret. */
	private Request appSecret(Request r) {
		if (!APP_SECRET.equals(token(r))) {
			throw new ApiError(INVALID_APPLICATION, "Unknown application");
		}
		return r;
	}

	/** The user calls carry the user's access token, for the user named in the path. */
	private Model.User authorized(Request r) {
		long[] session = sessions.get(token(r));
		if (session == null) {
			throw new ApiError(INVALID_APPLICATION, 401, "Not authorized");
		}
		Model.User user = users.get(session[0]);
		if (!String.valueOf(user.userId).equals(r.segment(1))) {
			throw new ApiError(INVALID_APPLICATION, 403, "Not this user's data");
		}
		checkSubscription(user);
		return user;
	}

	// ---- sign-up and login

	private Object signup(Request r, String phoneNumber) {
		String username = required(r, "username");
		String password = required(r, "password");
		if (findUser(username) != null) {
			throw new ApiError(ALREADY_USER, "The user " + username + " already exists");
		}
		Model.User user = newUser(r, username);
		user.password = password;
		user.phoneNumber = phoneNumber;
		user.firstName = r.param("firstName");
		user.lastName = r.param("lastName");
		return loginData(user, openSession(user, r));
	}

	private Model.User newUser(Request r, String username) {
		Model.User user = new Model.User();
		user.userId = nextId++;
		user.username = username;
		user.email = username.contains("@") ? username : null;
		user.currentCountry = r.param("currentCountry");
		user.accountCreated = user.accountActivated = System.currentTimeMillis();
		user.registrationCompleted = true;
		String category = r.param("accountCategoryId");
		user.accountCategory = category == null || category.length() == 0 ? data.defaultCategory : category;
		user.subscription = freeSubscription(user);
		user.optedOutNotifications.put("EMAIL", new ArrayList<String>());
		user.optedOutNotifications.put("ANDROID_PUSH", new ArrayList<String>());
		users.put(user.userId, user);
		return user;
	}

	private Object login(Request r) {
		Model.User user = findUser(required(r, "username"));
		if (user == null || !user.password.equals(r.param("password"))) {
			throw new ApiError(USER_NO_MATCH, "Wrong username or password");
		}
		return loginData(user, openSession(user, r));
	}

	private Model.User findUser(String username) {
		for (Model.User user : users.values()) {
			if (user.username.equalsIgnoreCase(username)) {
				return user;
			}
		}
		return null;
	}

	/** Registers the calling device (by its client id) and hands out a new access token for it. */
	private String openSession(Model.User user, Request r) {
		String clientId = r.param("clientId");
		Model.Device device = null;
		for (Model.Device d : user.devices) {
			if (d.clientId == null ? clientId == null : d.clientId.equals(clientId)) {
				device = d;
			}
		}
		if (device == null) {
			device = new Model.Device();
			device.deviceId = nextId++;
			device.clientId = clientId;
			device.itemType = "image";
			user.devices.add(device);
			device.sourceId = newSource(user, "android", r.param("name"), r.param("model")).id;
		}
		device.model = r.param("model", device.model);
		device.name = r.param("name", device.name);
		device.deviceType = r.param("deviceType", device.deviceType);
		device.pushToken = r.param("pushToken", device.pushToken);
		device.pushEnabled = Boolean.parseBoolean(r.param("pushEnabled", String.valueOf(device.pushEnabled)));
		device.appVersion = r.param("appVersion", device.appVersion);
		device.osType = r.param("osType", device.osType);
		device.osVersion = r.param("osVersion", device.osVersion);
		String token = UUID.randomUUID().toString();
		sessions.put(token, new long[] {user.userId, device.deviceId});
		return token;
	}

	private Model.Source newSource(Model.User user, String type, String name, String description) {
		Model.Source source = new Model.Source();
		source.id = nextId++;
		source.ownerId = user.userId;
		source.type = type;
		source.name = name;
		source.description = description;
		source.icon = "";
		sources.put(source.id, source);
		return source;
	}

	/** The answer of every sign-in and of the user refresh: the Skeleton plus the user's sources. */
	private JsonObject loginData(Model.User user, String token) {
		JsonObject json = new JsonObject();
		json.add("user", gson.toJsonTree(user));
		json.addProperty("accessToken", token);
		json.add("storage", gson.toJsonTree(storage(user)));
		json.add("sources", gson.toJsonTree(sourcesWithInfo(sourcesOf(user))));
		return json;
	}

	private Object trackSession(Request r, Model.User user) {
		if (!String.valueOf(user.userId).equals(r.param("userId"))) {
			throw new ApiError(INVALID_PARAMETER, "The session is not this user's");
		}
		user.lastSession = System.currentTimeMillis();
		if (r.param("currentCountry") != null) {
			user.currentCountry = r.param("currentCountry");
		}
		return true;
	}

	private Object resetPassword(Request r) {
		Model.User user = findUser(required(r, "email"));
		if (user == null) {
			throw new ApiError(UNKNOWN_ENTITY, "No user with this email");
		}
		outbox.add(user.username + ": reset your password");
		return true;
	}

	/** Sign-up with a phone number verified by SMS: the code, key and version come in the query. */
	private Object signupWithPhone(Request r) {
		String phoneNumber = required(r, "phoneNumber");
		String[] verification = verifications.get(phoneNumber);
		if (verification == null || !verification[0].equals(first(r.query, "key"))
				|| !verification[1].equals(first(r.query, "version")) || !verification[2].equals(first(r.query, "code"))) {
			throw new ApiError(PHONE_VERIFICATION_FAILED, "Wrong verification code");
		}
		for (Model.User user : users.values()) {
			if (phoneNumber.equals(user.phoneNumber)) {
				throw new ApiError(USER_NO_MATCH, "The phone number belongs to another user");
			}
		}
		verifications.remove(phoneNumber);
		return signup(r, phoneNumber);
	}

	private Object verifyPhone(String phoneNumber) {
		if (!phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
			throw new ApiError(PHONE_VERIFICATION_SENT_FAILED, "Not a phone number: " + phoneNumber);
		}
		String[] previous = verifications.get(phoneNumber);
		String version = String.valueOf(previous == null ? 1 : Integer.parseInt(previous[1]) + 1);
		String code = String.format("%06d", random.nextInt(1000000));
		verifications.put(phoneNumber, new String[] {UUID.randomUUID().toString(), version, code});
		System.out.println("SMS to " + phoneNumber + ": your verification code is " + code);
		JsonObject key = new JsonObject();
		key.addProperty("key", verifications.get(phoneNumber)[0]);
		key.addProperty("version", Integer.parseInt(version));
		return key;
	}

	/**
	 * Sign-in through a service account (Facebook): a known account logs its user in; an unknown
	 * one makes a new user only on sign-up, which sends the account category, else it is refused
	 * as an unknown entity so that the app offers the sign-up.
	 */
	private Object exchangeServiceToken(Request r, String serviceName) {
		String serviceUserId = required(r, "serviceUserId");
		required(r, "accessToken");
		Model.User user = serviceOwner(serviceName, serviceUserId);
		if (user == null) {
			if (r.param("accountCategoryId") == null) {
				throw new ApiError(UNKNOWN_ENTITY, "No user for this " + serviceName + " account");
			}
			String vanityName = r.param("vanityName");
			String username = vanityName != null && vanityName.length() > 0 && findUser(vanityName) == null
					? vanityName : serviceName + "-" + serviceUserId;
			user = newUser(r, username);
			// stands for the address Facebook would tell the backend (the request carries none)
			user.email = username + "@facebook.com";
			user.password = UUID.randomUUID().toString();
			String fullName = r.param("fullName");
			if (fullName != null) {
				int space = fullName.indexOf(' ');
				user.firstName = space < 0 ? fullName : fullName.substring(0, space);
				user.lastName = space < 0 ? "" : fullName.substring(space + 1);
			}
		}
		addService(r, user);
		return loginData(user, openSession(user, r));
	}

	private Model.User serviceOwner(String serviceName, String serviceUserId) {
		for (Model.User user : users.values()) {
			for (Model.Service service : user.services) {
				if (service.serviceName.equals(serviceName) && service.serviceUserId.equals(serviceUserId)) {
					return user;
				}
			}
		}
		return null;
	}

	// ---- services and sources

	/** Connects a service account; it brings a source of its own. Answers the user. */
	private Object addService(Request r, Model.User user) {
		String serviceName = required(r, "serviceName");
		String serviceUserId = required(r, "serviceUserId");
		Model.User owner = serviceOwner(serviceName, serviceUserId);
		if (owner != null && owner != user) {
			throw new ApiError(SERVICE_ALREADY_CONNECTED, "The account is connected to another user");
		}
		Model.Service service = null;
		for (Model.Service s : user.services) {
			if (s.serviceName.equals(serviceName)) {
				service = s;
			}
		}
		if (service == null) {
			service = new Model.Service();
			service.serviceId = nextId++;
			service.serviceName = serviceName;
			service.sourceId = newSource(user, serviceName, serviceName, r.param("vanityName")).id;
			user.services.add(service);
		}
		service.serviceUserId = serviceUserId;
		service.accessToken = r.param("accessToken");
		service.vanityName = r.param("vanityName", service.vanityName);
		service.fullName = r.param("fullName", service.fullName);
		service.applicationId = r.param("applicationId", service.applicationId);
		service.itemType = r.param("itemType", service.itemType);
		service.valid = service.accessToken != null && service.accessToken.length() > 0
				&& !"false".equals(r.param("active"));
		service.expired = 0;
		return user;
	}

	private Object deleteService(Model.User user, long serviceId) {
		for (Iterator<Model.Service> it = user.services.iterator(); it.hasNext(); ) {
			Model.Service service = it.next();
			if (service.serviceId == serviceId) {
				// its source stays: the photos it fed remain backed up
				it.remove();
				return user;
			}
		}
		throw new ApiError(UNKNOWN_ENTITY, "No such service: " + serviceId);
	}

	private Model.Source source(Model.User user, long id) {
		Model.Source source = sources.get(id);
		if (source == null || source.ownerId != user.userId) {
			throw new ApiError(UNKNOWN_ENTITY, "No such source: " + id);
		}
		return source;
	}

	private static Model.Device device(Model.User user, long deviceId) {
		for (Model.Device device : user.devices) {
			if (device.deviceId == deviceId) {
				return device;
			}
		}
		throw new IllegalStateException("A session without its device");
	}

	// ---- plans and subscriptions

	private List<String> categories() {
		List<String> result = new ArrayList<String>();
		for (Model.Plan plan : data.plans) {
			if (!result.contains(plan.categoryId)) {
				result.add(plan.categoryId);
			}
		}
		return result;
	}

	private JsonArray categoryList() {
		JsonArray result = new JsonArray();
		for (String category : categories()) {
			JsonObject json = new JsonObject();
			json.addProperty("categoryId", category);
			result.add(json);
		}
		return result;
	}

	/** The plans of the user's account category, or of the default one if it has none. */
	private List<Model.Plan> plansOf(Model.User user) {
		String category = categories().contains(user.accountCategory) ? user.accountCategory : data.defaultCategory;
		List<Model.Plan> result = new ArrayList<Model.Plan>();
		for (Model.Plan plan : data.plans) {
			if (plan.categoryId.equals(category)) {
				result.add(plan);
			}
		}
		return result;
	}

	private Model.Plan plan(Model.User user, String id) {
		for (Model.Plan plan : plansOf(user)) {
			if (plan.id.equals(id)) {
				return plan;
			}
		}
		throw new ApiError(INVALID_PARAMETER, "No such plan: " + id);
	}

	private static boolean isPremium(Model.Plan plan) {
		return !plan.billingModes.isEmpty();
	}

	private boolean isPaid(Model.User user) {
		Model.Subscription current = user.subscription;
		return current.billingDataValid && isPremium(plan(user, current.accountType));
	}

	private static long period(String mode) {
		if ("week".equals(mode)) {
			return 7 * DAY;
		} else if ("month".equals(mode)) {
			return 30 * DAY;
		} else if ("year".equals(mode)) {
			return 365 * DAY;
		}
		throw new ApiError(INVALID_PARAMETER, "No such billing mode: " + mode);
	}

	private Model.Subscription subscription(Model.User user, Model.Plan plan, String billingMode) {
		Model.Subscription subscription = new Model.Subscription();
		subscription.accountType = plan.id;
		subscription.accountCategory = user.accountCategory;
		subscription.billingMode = billingMode;
		subscription.validUntil = plan.daysLimit > 0 ? System.currentTimeMillis() + plan.daysLimit * DAY : 0;
		return subscription;
	}

	private Model.Subscription freeSubscription(Model.User user) {
		for (Model.Plan plan : plansOf(user)) {
			if (!isPremium(plan) && plan.daysLimit <= 0) {
				return subscription(user, plan, null);
			}
		}
		throw new IllegalStateException("The data file has no free plan");
	}

	/** A subscription past its end gives way to the one waiting after it, or to the free plan. */
	private void checkSubscription(Model.User user) {
		while (user.subscription.validUntil > 0 && user.subscription.validUntil < System.currentTimeMillis()) {
			user.subscription = user.subscription.nextSubscription != null
					? user.subscription.nextSubscription : freeSubscription(user);
		}
	}

	/**
	 * Switches to a plan that needs no payment: the trial (once, and not over a paid plan) or a
	 * free plan, which waits for the end of a paid one. A premium plan is only bought through a
	 * billing provider.
	 */
	private Object changeSubscription(Request r, Model.User user) {
		Model.Plan plan = plan(user, required(r, "accountType"));
		String billingMode = r.param("billingMode");
		if (isPremium(plan)) {
			throw new ApiError(INVALID_PARAMETER, "The plan " + plan.id + " is bought through a billing provider");
		}
		if (plan.daysLimit > 0) {
			if (isPaid(user) || user.trialUsed) {
				throw new ApiError(ALREADY_PREMIUM, "The trial is over or a premium plan is on");
			}
			user.trialUsed = true;
			user.subscription = subscription(user, plan, billingMode);
		} else if (isPaid(user)) {
			user.subscription.autoRenew = false;
			user.subscription.nextSubscription = subscription(user, plan, billingMode);
		} else {
			user.subscription = subscription(user, plan, billingMode);
		}
		return user;
	}

	/**
	 * A purchase through a billing provider: the product must be one of the plan's for that
	 * provider, with the proof that provider gives (a Google Play order and token, the signature
	 * of a sandbox payment, or a verified phone number to charge for the Globe egg).
	 */
	private Object purchase(Request r, Model.User user, String provider) {
		Model.Plan plan = plan(user, required(r, "accountType"));
		String productId = required(r, "productId");
		Model.BillingMode billingMode = null;
		for (Model.BillingMode mode : plan.billingModes) {
			for (Model.BillingProvider p : mode.providers) {
				if (p.providerName.equals(provider) && p.providerProductId.equals(productId)) {
					billingMode = mode;
				}
			}
		}
		if (billingMode == null) {
			throw new ApiError(INVALID_PARAMETER, "No product " + productId + " of " + provider + " for " + plan.id);
		}
		if (isPaid(user) && user.subscription.accountType.equals(plan.id)) {
			throw new ApiError(ALREADY_PREMIUM, "Already on the plan " + plan.id);
		}
		if (r.param("paymentSignature") != null) {
			String signed = Integer.parseInt(required(r, "paymentId")) * 2 + "." + productId + ".SALT_PLACEHOLDER";
			if (!sha1(signed.getBytes(UTF8)).equalsIgnoreCase(r.param("paymentSignature"))) {
				throw new ApiError(INVALID_PARAMETER, "Bad payment signature");
			}
		} else if ("googleplay".equals(provider)) {
			required(r, "orderId");
			required(r, "purchaseToken");
			if (!"0".equals(r.param("purchaseState"))) {
				throw new ApiError(INVALID_PARAMETER, "The purchase is not completed");
			}
		} else if ("egg".equals(provider)) {
			if (user.phoneNumber == null) {
				throw new ApiError(USER_HAS_NO_VERIFIED_NUMBER, "No verified phone number to charge");
			}
		} else {
			throw new ApiError(INVALID_PARAMETER, "No proof of payment");
		}
		Model.Subscription subscription = subscription(user, plan, billingMode.mode);
		subscription.billingProvider = provider;
		subscription.billingData = new Model.BillingData();
		subscription.billingData.productId = productId;
		subscription.billingData.purchaseState = "charged";
		subscription.billingDataValid = true;
		subscription.autoRenew = true;
		subscription.validUntil = System.currentTimeMillis() + period(billingMode.mode);
		user.subscription = subscription;
		return user;
	}

	/** Soft: the paid plan runs to its end and the free plan waits after it; else it ends now. */
	private Object unsubscribe(Request r, Model.User user) {
		if (isPaid(user) && "true".equals(first(r.query, "soft"))) {
			user.subscription.autoRenew = false;
			user.subscription.nextSubscription = freeSubscription(user);
		} else {
			user.subscription = freeSubscription(user);
		}
		return user;
	}

	// ---- coupons, notifications

	private Object redeemCoupon(Model.User user, String code) {
		String known = null;
		for (String coupon : data.coupons) {
			if (coupon.equalsIgnoreCase(code)) {
				known = coupon;
			}
		}
		if (known == null) {
			return false;
		}
		for (Model.Coupon coupon : user.coupons) {
			if (coupon.displayId.equals(known)) {
				return true;
			}
		}
		Model.Coupon coupon = new Model.Coupon();
		coupon.displayId = known;
		coupon.processedDate = System.currentTimeMillis();
		user.coupons.add(coupon);
		return true;
	}

	private Object deleteCoupon(Model.User user, String code) {
		for (Iterator<Model.Coupon> it = user.coupons.iterator(); it.hasNext(); ) {
			if (it.next().displayId.equalsIgnoreCase(code)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	private Object optOut(Request r, Model.User user) {
		List<String> email = notificationTypes(r.params("optoutEmail"));
		List<String> push = notificationTypes(r.params("optoutAndroidPush"));
		user.optedOutNotifications.put("EMAIL", email);
		user.optedOutNotifications.put("ANDROID_PUSH", push);
		return true;
	}

	private static List<String> notificationTypes(List<String> types) {
		for (String type : types) {
			if (!type.equals("DIGEST") && !type.equals("PROMOTIONAL")) {
				throw new ApiError(INVALID_PARAMETER, "No such notification type: " + type);
			}
		}
		return new ArrayList<String>(types);
	}

	private static String mailOf(Model.User user) {
		return user.email != null ? user.email : user.username;
	}

	// ---- labels

	private List<Model.Label> labelsOf(Model.User user) {
		List<Model.Label> result = new ArrayList<Model.Label>();
		for (Model.Label label : labels.values()) {
			if (label.ownerId == user.userId) {
				result.add(label);
			}
		}
		return result;
	}

	private Model.Label label(Model.User user, long id) {
		Model.Label label = labels.get(id);
		if (label == null || label.ownerId != user.userId) {
			throw new ApiError(UNKNOWN_ENTITY, "No such label: " + id);
		}
		return label;
	}

	private Object addLabel(Request r, Model.User user) {
		String name = required(r, "label");
		for (Model.Label label : labelsOf(user)) {
			if (label.label.equals(name)) {
				throw new ApiError(LABEL_ALREADY_EXISTS, "The label " + name + " already exists");
			}
		}
		Model.Label label = new Model.Label();
		label.labelId = nextId++;
		label.ownerId = user.userId;
		label.label = name;
		label.hidden = Boolean.parseBoolean(r.param("hidden"));
		label.permission = "rw____";
		labels.put(label.labelId, label);
		return withInfo(label);
	}

	/** Sets who may see the album: owner, friends, everyone, each a read and a write flag. */
	private Object updateLabel(Request r, Model.Label label) {
		String permission = required(r, "permission");
		if (!permission.matches("[r_][w_][r_][w_][r_][w_]")) {
			throw new ApiError(INVALID_PARAMETER, "Bad permission: " + permission);
		}
		label.permission = permission;
		return withInfo(label);
	}

	private Object deleteLabels(Model.User user, List<Long> ids) {
		for (long id : ids) {
			label(user, id);
		}
		for (long id : ids) {
			labels.remove(id);
			for (Model.Item item : itemsOf(user)) {
				if (contains(item.labels, id)) {
					item.labels = without(item.labels, id);
					touch(user, item);
				}
			}
		}
		return true;
	}

	private Object addLabelsToItems(Model.User user, List<Long> itemIds, List<String> labelIds) {
		List<Long> toAdd = new ArrayList<Long>();
		for (String labelId : labelIds) {
			toAdd.add(label(user, id(labelId)).labelId);
		}
		List<Model.Item> changed = new ArrayList<Model.Item>();
		for (long itemId : itemIds) {
			changed.add(item(user, itemId));
		}
		for (Model.Item item : changed) {
			for (long labelId : toAdd) {
				if (!contains(item.labels, labelId)) {
					item.labels = Arrays.copyOf(item.labels, item.labels.length + 1);
					item.labels[item.labels.length - 1] = labelId;
					touch(user, item);
				}
			}
		}
		return changed;
	}

	private Object removeLabelFromItems(Model.User user, Model.Label label, List<Long> itemIds) {
		for (long itemId : itemIds) {
			item(user, itemId);
		}
		for (long itemId : itemIds) {
			Model.Item item = items.get(itemId);
			if (contains(item.labels, label.labelId)) {
				item.labels = without(item.labels, label.labelId);
				touch(user, item);
			}
		}
		return true;
	}

	private static boolean contains(long[] ids, long id) {
		for (long each : ids) {
			if (each == id) {
				return true;
			}
		}
		return false;
	}

	private static long[] without(long[] ids, long id) {
		long[] result = new long[0];
		for (long each : ids) {
			if (each != id) {
				result = Arrays.copyOf(result, result.length + 1);
				result[result.length - 1] = each;
			}
		}
		return result;
	}

	private List<Model.Label> withInfo(List<Model.Label> labels) {
		for (Model.Label label : labels) {
			withInfo(label);
		}
		return labels;
	}

	private Model.Label withInfo(Model.Label label) {
		List<Model.Item> covered = new ArrayList<Model.Item>();
		for (Model.Item item : items.values()) {
			if (!item.deleted && contains(item.labels, label.labelId)) {
				covered.add(item);
			}
		}
		label.itemsInfo = info(covered);
		return label;
	}

	private List<Model.Source> sourcesWithInfo(List<Model.Source> sources) {
		for (Model.Source source : sources) {
			withInfo(source);
		}
		return sources;
	}

	private Model.Source withInfo(Model.Source source) {
		List<Model.Item> covered = new ArrayList<Model.Item>();
		for (Model.Item item : items.values()) {
			for (Model.SourceRef ref : item.sources) {
				if (!item.deleted && ref.sourceId == source.id) {
					covered.add(item);
					break;
				}
			}
		}
		source.itemsInfo = info(covered);
		return source;
	}

	private static Model.ItemInfo info(List<Model.Item> covered) {
		Model.ItemInfo info = new Model.ItemInfo();
		Model.Item newest = null, oldest = null;
		for (Model.Item item : covered) {
			info.itemCount++;
			newest = newest == null || item.created > newest.created ? item : newest;
			oldest = oldest == null || item.created < oldest.created ? item : oldest;
			info.lastModified = Math.max(info.lastModified, item.modified);
		}
		info.newestItem = newest == null ? -1 : newest.itemId;
		info.oldestItem = oldest == null ? -1 : oldest.itemId;
		return info;
	}

	private Model.Storage storage(Model.User user) {
		Model.Storage storage = new Model.Storage();
		storage.headRevision = user.headRevision;
		for (Model.Item item : items.values()) {
			if (item.ownerId == user.userId && !item.deleted) {
				storage.totalItems++;
			}
		}
		return storage;
	}

	private List<Model.Source> sourcesOf(Model.User user) {
		List<Model.Source> result = new ArrayList<Model.Source>();
		for (Model.Source source : sources.values()) {
			if (source.ownerId == user.userId) {
				result.add(source);
			}
		}
		return result;
	}

	// ---- items

	private List<Model.Item> itemsOf(Model.User user) {
		List<Model.Item> result = new ArrayList<Model.Item>();
		for (Model.Item item : items.values()) {
			if (item.ownerId == user.userId) {
				result.add(item);
			}
		}
		return result;
	}

	private Model.Item item(Model.User user, long id) {
		Model.Item item = items.get(id);
		if (item == null || item.ownerId != user.userId || item.deleted) {
			throw new ApiError(UNKNOWN_ENTITY, "No such item: " + id);
		}
		return item;
	}

	/** Every change of an item gives it the user's next revision. */
	private static void touch(Model.User user, Model.Item item) {
		item.revision = ++user.headRevision;
		item.modified = System.currentTimeMillis();
	}

	/**
	 * The gzip JSON {"uploads":[...]} of the photos found on a device: each makes an item (or
	 * finds the one with the same fingerprint) with the device as its source, or gets an error.
	 * The answer echoes each sourceItemId.
	 */
	private Object uploadMetadata(Request r, Model.User user, Model.Device device) {
		Model.Upload[] uploads;
		try {
			uploads = gson.fromJson(JsonParser.parseString(new String(r.body, UTF8)).getAsJsonObject().get("uploads"),
					Model.Upload[].class);
		} catch (RuntimeException e) {
			throw new ApiError(INVALID_PARAMETER, "Unreadable uploads: " + e.getMessage());
		}
		if (uploads == null) {
			throw new ApiError(INVALID_PARAMETER, "No uploads");
		}
		List<Model.Upload> answers = new ArrayList<Model.Upload>();
		for (Model.Upload upload : uploads) {
			Model.Upload answer = new Model.Upload();
			answer.sourceItemId = upload.sourceItemId;
			Model.Item in = upload.item;
			if (in == null || in.fingerprint == null || in.fingerprint.value == null || upload.sourceItemId == null) {
				answer.error = new Model.UploadError(INVALID_PARAMETER, "An upload needs an item, its fingerprint and source id");
			} else if (in.size > MAX_ITEM_SIZE) {
				answer.error = new Model.UploadError(ITEM_TOO_LARGE, "The item is larger than " + MAX_ITEM_SIZE + " bytes");
			} else if (in.size < MIN_ITEM_SIZE) {
				answer.error = new Model.UploadError(ITEM_TOO_SMALL, "The item is smaller than " + MIN_ITEM_SIZE + " bytes");
			} else {
				answer.item = storeItem(user, device, upload);
			}
			answers.add(answer);
		}
		return answers;
	}

	private Model.Item storeItem(Model.User user, Model.Device device, Model.Upload upload) {
		Model.Item in = upload.item;
		Model.SourceRef ref = new Model.SourceRef();
		ref.sourceId = device.sourceId;
		ref.sourceItemId = upload.sourceItemId;
		for (Model.Item item : itemsOf(user)) {
			if (!item.deleted && item.fingerprint.value.equalsIgnoreCase(in.fingerprint.value)) {
				for (Model.SourceRef each : item.sources) {
					if (each.sourceId == ref.sourceId && each.sourceItemId.equals(ref.sourceItemId)) {
						return item;
					}
				}
				item.sources = Arrays.copyOf(item.sources, item.sources.length + 1);
				item.sources[item.sources.length - 1] = ref;
				touch(user, item);
				return item;
			}
		}
		Model.Item item = new Model.Item();
		item.itemId = nextId++;
		item.ownerId = user.userId;
		item.type = in.type != null ? in.type : "image";
		item.contentType = in.contentType;
		item.caption = in.caption;
		item.size = in.size;
		item.created = in.created;
		item.width = in.width;
		item.height = in.height;
		item.fingerprint = in.fingerprint;
		item.sources = new Model.SourceRef[] {ref};
		List<Long> own = new ArrayList<Long>();
		for (long labelId : in.labels == null ? new long[0] : in.labels) {
			Model.Label label = labels.get(labelId);
			if (label != null && label.ownerId == user.userId && !own.contains(labelId)) {
				own.add(labelId);
			}
		}
		item.labels = new long[own.size()];
		for (int i = 0; i < own.size(); i++) {
			item.labels[i] = own.get(i);
		}
		touch(user, item);
		items.put(item.itemId, item);
		return item;
	}

	/**
	 * The photo's bytes, in the multipart part "data": they must match the size and fingerprint
	 * of its metadata and fit in the user's plan.
	 */
	private Object uploadRaw(Request r, Model.User user, Model.Item item) {
		byte[] bytes = multipartPart(r, "data");
		if (bytes == null || bytes.length == 0) {
			throw new ApiError(EMPTY_UPLOAD_FILE_BODY, "No file in the part \"data\"");
		}
		if (bytes.length != item.size || !sha1(bytes).equalsIgnoreCase(item.fingerprint.value)) {
			throw new ApiError(INCONSISTENT_FILE_SIZE, "The file does not match the item's size or fingerprint");
		}
		Model.Plan plan = plan(user, user.subscription.accountType);
		long count = 0, bytesStored = 0;
		for (Model.Item each : itemsOf(user)) {
			if (!each.deleted && each.uploadedSize > 0 && each != item) {
				count++;
				bytesStored += each.uploadedSize;
			}
		}
		if ((plan.itemLimit != -1 && count >= plan.itemLimit)
				|| (plan.sizeLimit != -1 && bytesStored + bytes.length > plan.sizeLimit * 1024L * 1024L)) {
			throw new ApiError(STORAGE_FULL, "The plan " + plan.id + " is full");
		}
		item.data = bytes;
		item.uploadedSize = bytes.length;
		item.uploaded = System.currentTimeMillis();
		touch(user, item);
		return item;
	}

	private static byte[] multipartPart(Request r, String name) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
		if (!r.contentType.startsWith("multipart/form-data") || !m.find()) {
			return null;
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(UTF8);
		byte[] body = r.body;
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), headersStart);
			int next = indexOf(body, ("\r\n--" + m.group(1)).getBytes(UTF8), headersStart);
			if (headersEnd < 0 || next < 0) {
				return null;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, UTF8);
			if (headers.matches("(?is).*content-disposition:[^\r\n]*\\bname=\"" + Pattern.quote(name) + "\".*")) {
				return Arrays.copyOfRange(body, Math.min(headersEnd + 4, next), next);
			}
			start = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Object raw(Model.Item item, String size) {
		if (item.data == null || !Arrays.asList("thumb", "medium", "large").contains(size)) {
			throw new ApiError(UNKNOWN_ENTITY, 404, "No " + size + " image for the item " + item.itemId);
		}
		return new Raw(item.contentType != null ? item.contentType : "application/octet-stream", item.data);
	}

	/** The camera's make and model and the scene type, read from the stored file's EXIF. */
	private static Object metaTags(Model.Item item) {
		JsonObject tags = new JsonObject();
		if (item.data == null) {
			return tags;
		}
		try {
			Metadata metadata = ImageMetadataReader.readMetadata(new ByteArrayInputStream(item.data));
			ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (ifd0 != null && ifd0.getString(ExifIFD0Directory.TAG_MAKE) != null) {
				tags.addProperty("Make", ifd0.getString(ExifIFD0Directory.TAG_MAKE).trim());
			}
			if (ifd0 != null && ifd0.getString(ExifIFD0Directory.TAG_MODEL) != null) {
				tags.addProperty("Model", ifd0.getString(ExifIFD0Directory.TAG_MODEL).trim());
			}
			ExifSubIFDDirectory sub = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			if (sub != null && sub.getDescription(ExifSubIFDDirectory.TAG_SCENE_TYPE) != null) {
				tags.addProperty("Scene Type", sub.getDescription(ExifSubIFDDirectory.TAG_SCENE_TYPE));
			}
		} catch (Exception e) {
			// not an image it can read: no tags
		}
		return tags;
	}

	/**
	 * The items changed after minRevision, in pages: maxRevision is the last one answered when
	 * the page is full, else the head, so that a client asking again from it gets what follows.
	 */
	private Object revisions(Request r, Model.User user) {
		long minRevision = r.param("minRevision") == null ? 0 : id(r.param("minRevision"));
		boolean includeDeleted = Boolean.parseBoolean(r.param("includeDeleted"));
		boolean onlyUploaded = Boolean.parseBoolean(r.param("onlyUploaded"));
		final String sortField = r.param("sortField") == null ? "revision" : r.param("sortField");
		final boolean descending = "desc".equals(r.param("sortOrder"));
		List<Model.Item> matching = new ArrayList<Model.Item>();
		for (Model.Item item : itemsOf(user)) {
			if (item.revision > minRevision && (includeDeleted || !item.deleted)
					&& (!onlyUploaded || item.uploadedSize > 0 || item.deleted)) {
				matching.add(item);
			}
		}
		Collections.sort(matching, new Comparator<Model.Item>() {
			@Override
			public int compare(Model.Item a, Model.Item b) {
				long x = sortValue(a, sortField), y = sortValue(b, sortField);
				return descending ? Long.compare(y, x) : Long.compare(x, y);
			}
		});
		Model.Revision revision = new Model.Revision();
		revision.minRevision = minRevision;
		revision.maxRevision = user.headRevision;
		if (matching.size() > PAGE_SIZE) {
			matching = new ArrayList<Model.Item>(matching.subList(0, PAGE_SIZE));
			revision.maxRevision = 0;
			for (Model.Item item : matching) {
				revision.maxRevision = Math.max(revision.maxRevision, item.revision);
			}
		}
		revision.items = matching;
		for (int i = 0; i < matching.size(); i++) {
			Model.Item item = matching.get(i);
			revision.minUploaded = i == 0 ? item.uploaded : Math.min(revision.minUploaded, item.uploaded);
			revision.maxUploaded = Math.max(revision.maxUploaded, item.uploaded);
			revision.minModified = i == 0 ? item.modified : Math.min(revision.minModified, item.modified);
			revision.maxModified = Math.max(revision.maxModified, item.modified);
			revision.minCreated = i == 0 ? item.created : Math.min(revision.minCreated, item.created);
			revision.maxCreated = Math.max(revision.maxCreated, item.created);
		}
		revision.storage = storage(user);
		return revision;
	}

	private static long sortValue(Model.Item item, String field) {
		if ("created".equals(field)) {
			return item.created;
		} else if ("modified".equals(field)) {
			return item.modified;
		} else if ("uploaded".equals(field)) {
			return item.uploaded;
		}
		return item.revision;
	}

	private Object deleteItems(Model.User user, List<Long> ids) {
		for (long id : ids) {
			item(user, id);
		}
		for (long id : ids) {
			Model.Item item = items.get(id);
			item.deleted = true;
			item.data = null;
			touch(user, item);
		}
		return true;
	}

	// ---- helpers

	private static long id(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			throw new ApiError(INVALID_PARAMETER, "Not an id: " + s);
		}
	}

	/** The ids of a path segment, joined by commas. */
	private static List<Long> ids(String s) {
		List<Long> result = new ArrayList<Long>();
		for (String id : s.split(",")) {
			result.add(id(id));
		}
		return result;
	}

	private static String first(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	static String sha1(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}


	private static String required(Request r, String name) {
		String value = r.param(name);
		if (value == null || value.trim().length() == 0) {
			throw new ApiError(INVALID_PARAMETER, "Missing " + name);
		}
		return value;
	}

	static Map<String, List<String>> parseForm(String encoded) {
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		if (encoded == null) {
			return result;
		}
		for (String pair : encoded.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			List<String> values = result.get(key);
			if (values == null) {
				values = new ArrayList<String>();
				result.put(key, values);
			}
			values.add(value);
		}
		return result;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	synchronized String smsCode(String phoneNumber) {
		String[] verification = verifications.get(phoneNumber);
		return verification == null ? null : verification[2];
	}

	synchronized List<String> outbox() {
		return new ArrayList<String>(outbox);
	}
}
