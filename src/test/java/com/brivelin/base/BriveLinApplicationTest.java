/*
 * Tests the application's start-up and the session storage held by BriveLinCentral. The manifest
 * application creates the database through the content provider and writes first-launch
 * preferences. A changed backend URL signs out once and stores the new URL. Preference keys carry
 * the user id except for shared ones. Each test signs in from the SESSION JSON, and signOut
 * removes that data after every test.
 */
package com.brivelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivelin.BriveLinConfig;
import com.brivelin.model.Skeleton;
import com.brivelin.provider.BriveLinContract;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BriveLinApplicationTest {

	/**
	 * A minimal session for user 42 with token token-42; its userId is the suffix expected in
	 * namespaced keys.
	 */
	static final String SESSION = "{\"accessToken\":\"token-42\",\"storage\":{},"
			+ "\"user\":{\"userId\":42,\"email\":\"ann@example.com\",\"services\":[],\"devices\":[]}}";

	@After
	public void signOut() {
		BriveLinCentral.removeData();
	}

	@Test
	public void onCreateFromManifestCreatesDatabaseAndFirstLaunchPreferences() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof BriveLinApplication);

		// the provider declared in the manifest serves the package's authority and creates the database
		assertEquals("content://com.brivelin.android/items", BriveLinContract.Items.CONTENT_URI.toString());
		BriveLinCentral.setData(new Gson().fromJson(SESSION, Skeleton.class));
		// The query makes the provider open the database, which creates the tables; the cursor is
		// closed right away.
		app.getContentResolver().query(BriveLinContract.Items.CONTENT_URI, null, null, null, null).close();
		// The file is opened read-only straight from disk, so the table check bypasses the
		// provider.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("brivelin.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// All four named tables must exist; any missing one lowers the count below 4.
		Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('items','labels','sources','statistics')", null);
		assertEquals(4, tables.getCount());
		tables.close();
		db.close();

		// BriveLinCentral's state lives as long as the test JVM (one process for every test)
		SharedPreferences prefs = BriveLinCentral.getPreferences();
		// The default true would mean the flag was never written.
		assertFalse(prefs.getBoolean("prefs_is_first_launch", true));
		assertTrue(prefs.contains("install_version_code"));
		assertEquals(BriveLinConfig.BACKEND.getApiUrl(), prefs.getString("backend_url", null));
	}

	@Test
	public void aChangedBackendSignsOutOnceAndStoresTheNewUrl() {
		BriveLinApplication app = (BriveLinApplication) RuntimeEnvironment.getApplication();
		BriveLinCentral.setData(new Gson().fromJson(SESSION, Skeleton.class));
		// An old URL that differs from the configured one makes updateBackendServer treat the
		// backend as changed.
		BriveLinCentral.putString("backend_url", "http://old.example/api/");

		app.updateBackendServer();
		// The session token has been dropped.
		assertTrue(BriveLinCentral.isEmptyToken());
		assertEquals(BriveLinConfig.BACKEND.getApiUrl(), BriveLinCentral.getString("backend_url", ""));

		// the next launch keeps the session
		BriveLinCentral.setData(new Gson().fromJson(SESSION, Skeleton.class));
		// The stored URL now matches the configuration, so this call keeps the session.
		app.updateBackendServer();
		assertFalse(BriveLinCentral.isEmptyToken());
	}

	@Test
	public void sessionKeyIsCommonAndUserSettingsAreNamespaced() {
		BriveLinCentral.setData(new Gson().fromJson(SESSION, Skeleton.class));
		// The session key and backend_url stay unchanged, while sync_gallery gets userId 42
		// appended.
		assertEquals("brivelin_data_v2", BriveLinCentral.keyWithUserNamespace("brivelin_data_v2"));
		assertEquals("backend_url", BriveLinCentral.keyWithUserNamespace("backend_url"));
		assertEquals("sync_gallery42", BriveLinCentral.keyWithUserNamespace("sync_gallery"));

		// a session read back from the preferences alone (no cached copy) ends, and holds the user
		BriveLinCentral.putBoolean("sync_gallery", false);
		assertTrue(BriveLinCentral.restoreData());
		assertEquals(42, BriveLinCentral.getData().user.userId);
		// false shows the namespaced setting was read for the restored user rather than a default.
		assertFalse(BriveLinCentral.isGallerySync());
	}
}
