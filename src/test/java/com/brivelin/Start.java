/*
 * Runs LauncherScreen with JUnitCore, prints each failure's stack trace to standard error and
 * exits with 0 on success and 1 otherwise.
 */
package com.brivelin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Runs the app's launcher screen under Robolectric outside surefire and prints it. */
public final class Start {
	public static void main(String[] args) {
		// A value given on the command line is kept; otherwise Robolectric's preinstrumented jars
		// are turned off.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		Result r = new JUnitCore().run(LauncherScreen.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
