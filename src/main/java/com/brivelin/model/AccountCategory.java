/*
 * Converts lists of account categories to and from JSON with Gson, and categoryId is the only
 * field a category carries. Each method builds a TypeToken for ArrayList<AccountCategory> because
 * type erasure would otherwise hide the element type from Gson.
 */
package com.brivelin.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Represents a server structure for the account category model
 */
public class AccountCategory {
	
	private String categoryId;
	
	public String getCategoryId() {
		return this.categoryId;
	}
	
	/**
	 * Same conversion as the String overload, but starts from an already parsed JSON tree.
	 */
	public static ArrayList<AccountCategory> parseList(JsonElement jsonElement) {
		Type listType = new TypeToken<ArrayList<AccountCategory>>() {}.getType();
		Gson gson = new Gson();
		return gson.fromJson(jsonElement, listType);
	}
	
	public static ArrayList<AccountCategory> parseList(String jsonCategories) {
		Type listType = new TypeToken<ArrayList<AccountCategory>>() {}.getType();
		Gson gson = new Gson();
		return gson.fromJson(jsonCategories, listType);
	}
	
	/**
	 * Passing the explicit list type makes Gson write each element as an AccountCategory.
	 */
	public static String serializeList(ArrayList<AccountCategory> categories) {
		Type listType = new TypeToken<ArrayList<AccountCategory>>() {}.getType();
		Gson gson = new Gson();
		return gson.toJson(categories, listType);
	}
	
}
