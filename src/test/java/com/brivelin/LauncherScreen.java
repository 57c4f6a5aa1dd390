/*
 * Finds the launcher activity of the app package through the package manager, starts it with
 * Robolectric and prints a text snapshot. The snapshot lists the application class, the activity
 * name, the title, the action bar title and subtitle, and the options menu titles. It ends with
 * the visible view tree, one line per view indented two spaces per level, with resource ids and
 * texts.
 */
package com.brivelin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Not a test (no *Test name, so surefire skips it by default): starts the app's launcher
 * activity under Robolectric and prints what its screen shows. Run by {@link Start} or by
 * {@code mvn test -Dtest=LauncherScreen}.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreen {
	@Test
	public void show() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Only the package's own activities with MAIN and LAUNCHER match, and the first one found
		// is used when there are several.
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		if (found.isEmpty()) {
			throw new AssertionError("no launcher activity in the manifest");
		}
		String name = found.get(0).activityInfo.name;
		// The manifest name is loaded as a class; a name absent from the classpath throws
		// ClassNotFoundException and fails the run.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		// Setting the class name makes the intent the activity receives match the launcher query.
		launch.setClassName(app, name);
		Activity a = Robolectric.buildActivity(cls, launch).setup().get();
		StringBuilder out = new StringBuilder();
		out.append("application: ").append(app.getClass().getName()).append('\n');
		out.append("launcher activity: ").append(name).append('\n');
		out.append("title: ").append(a.getTitle()).append('\n');
		// getActionBar can be null, and then the action bar line is left out.
		if (a.getActionBar() != null) {
			out.append("action bar: ").append(a.getActionBar().getTitle())
					.append(" / ").append(a.getActionBar().getSubtitle()).append('\n');
		}
		// the options menu as the framework would build it (works for ABS activities too)
		RoboMenu menu = new RoboMenu(a);
		// The panel call reports whether the menu would be shown; a refused or empty menu prints
		// nothing.
		if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) && menu.size() > 0) {
			out.append("menu:");
			for (int i = 0; i < menu.size(); i++) {
				// Titles are joined by commas, so three items print as menu: A, B, C.
				out.append(i == 0 ? " " : ", ").append(menu.getItem(i).getTitle());
			}
			out.append('\n');
		}
		out.append("views:\n");
		// Starting at the content root leaves out the window decor, so only the activity's own
		// views appear.
		dump(a.findViewById(android.R.id.content), 1, out);
		System.out.print(out);
		System.out.flush();
	}

	private static void dump(View v, int depth, StringBuilder out) {
		// An invisible or gone view is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		for (int i = 0; i < depth; i++) {
			out.append("  ");
		}
		out.append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			// An id with no resource entry is printed in hex instead of failing the dump.
			try {
				out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException e) {
				out.append(" #0x").append(Integer.toHexString(v.getId()));
			}
		}
		if (v instanceof TextView) {
			// Buttons and edit fields extend TextView, so their text is printed as well.
			out.append(" \"").append(((TextView) v).getText()).append('"');
		}
		out.append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), depth + 1, out);
			}
		}
	}
}
