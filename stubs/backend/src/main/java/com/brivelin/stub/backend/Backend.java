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
import com.google.gson.JsonPrimitive;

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
			this.form = this.contentType.startsWith("application/x-www-form-urlencoded")
					? parseForm(new String(body, UTF8)) : new HashMap<String, List<String>>();
		}

		String param(String name) {
			List<String> values = form.get(name);
			if (values == null) {
				values = query.get(name);
			}
			return values == null ? null : values.get(values.size() - 1);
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
			return categories();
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
		String what = r.segment(2);
		int n = r.path.size();
		if (what == null && isGet(r)) {
			return loginData(user, token(r));
		}
		if ("session".equals(what) && isPost(r)) {
			return trackSession(r, user);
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
			if (d.clientId != null && d.clientId.equals(clientId)) {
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
		device.model = r.param("model");
		device.name = r.param("name");
		device.deviceType = r.param("deviceType");
		device.pushToken = r.param("pushToken");
		device.pushEnabled = Boolean.parseBoolean(r.param("pushEnabled"));
		device.appVersion = r.param("appVersion");
		device.osType = r.param("osType");
		device.osVersion = r.param("osVersion");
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
		json.add("sources", gson.toJsonTree(sourcesOf(user)));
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

	// ---- not yet

	private Object signupWithPhone(Request r) {
		throw new ApiError(UNKNOWN_ENTITY, 404, "Not yet");
	}

	private Object exchangeServiceToken(Request r, String serviceName) {
		throw new ApiError(UNKNOWN_ENTITY, 404, "Not yet");
	}

	private Object categories() {
		throw new ApiError(UNKNOWN_ENTITY, 404, "Not yet");
	}

	private Object verifyPhone(String phoneNumber) {
		throw new ApiError(UNKNOWN_ENTITY, 404, "Not yet");
	}

	private void checkSubscription(Model.User user) {
	}

	private Model.Subscription freeSubscription(Model.User user) {
		Model.Subscription subscription = new Model.Subscription();
		subscription.accountType = "free";
		subscription.accountCategory = user.accountCategory;
		return subscription;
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

	// ---- helpers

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
