/*
 * Loads typefaces from the app's font assets once and keeps them in a process-wide singleton cache
 * keyed by file name. getFont(TypeFonts) maps the enum to its file name and delegates, so both
 * overloads share the same cache entries.
 */
package com.brivelin.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The application's fonts, read once from the assets ("fonts/" + file name) and kept.
 */
public final class Fonts {

	public enum TypeFonts {
		REGULAR("Regular.ttf");

		private final String ttfName;

		TypeFonts(String ttfName) {
			this.ttfName = ttfName;
		}
	}

	private static Fonts instance;

	private final Context context;
	private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	private Fonts(Context context) {
		// Keeps the application context, so the singleton does not hold on to the first caller's
		// activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * The first caller's context is used, and later contexts are ignored.
	 */
	public static synchronized Fonts getInstance(Context context) {
		if (instance == null) {
			instance = new Fonts(context);
		}
		return instance;
	}

	public Typeface getFont(TypeFonts font) {
		return getFont(font.ttfName);
	}

	/**
	 * @param ttfName file name of the font under the assets' "fonts" folder
	 */
	public synchronized Typeface getFont(String ttfName) {
		// Synchronized so that two threads asking for the same new font do not both load it.
		Typeface typeface = typefaces.get(ttfName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + ttfName);
			typefaces.put(ttfName, typeface);
		}
		return typeface;
	}
}
