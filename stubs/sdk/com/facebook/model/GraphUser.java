/*
 * A class over a plain map here; in the SDK, GraphUser is an interface extending GraphObject.
 */
package com.facebook.model;

import java.util.Map;

/**
 * Stands in for the Facebook SDK 3.x GraphUser (sign-in service, see com.facebook.Session): a
 * Facebook user as the Graph API's "me" answers it, its fields under their Graph names ("id",
 * "username", "name", "first_name", "last_name", "email").
 */
public class GraphUser {
	private final Map<String, Object> fields;

	public GraphUser(Map<String, Object> fields) {
		this.fields = fields;
	}

	public String getId() {
		return (String) fields.get("id");
	}

	public String getUsername() {
		return (String) fields.get("username");
	}

	public String getName() {
		return (String) fields.get("name");
	}

	public String getFirstName() {
		return (String) fields.get("first_name");
	}

	public String getLastName() {
		return (String) fields.get("last_name");
	}

	public Map<String, Object> asMap() {
		return fields;
	}

	@Override
	public String toString() {
		return "GraphUser" + fields;
	}
}
