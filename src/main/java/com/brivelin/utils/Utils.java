/*
 * Gathers static helpers used across the application: global, local and delayed broadcasts,
 * main-thread posting through one Handler, service and device checks, string formatting, file
 * hashing, EXIF reading, mail intents and list view sizing. The only state they share is the
 * main-thread Handler, so each helper can be called on its own.
 */
package com.brivelin.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers used all over the application.
 */
public final class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Bound to the main looper, so every post from any thread runs on the main thread, in posting
	 * order.
	 */
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	private Utils() {
	}

	/**
	 * Sends a global broadcast: manifest receivers (SyncController) and receivers registered with
	 * {@link Context#registerReceiver} get it.
	 */
	public static void sendBroadcast(Context context, String action) {
		context.sendBroadcast(new Intent(action));
	}

	/** Sends a broadcast inside the process only */
	public static void sendLocalBroadcast(Context context, String action) {
		// Local broadcasts stay inside this process and never reach manifest receivers such as
		// SyncController.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}

	/** Sends a broadcast with extras inside the process only */
	public static void sendLocalBroadcast(Context context, String action, Bundle extras) {
		Intent intent = new Intent(action);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** Runs the task later on the main thread */
	public static void postAsync(Runnable runnable) {
		// Always queued, even when called from the main thread, so the task runs after the current
		// message finishes.
		MAIN_HANDLER.post(runnable);
	}

	/** Runs the task on the main thread after the delay */
	public static void postDelayed(Runnable runnable, long delayMillis) {
		MAIN_HANDLER.postDelayed(runnable, delayMillis);
	}

	/** Sends the global broadcast after the delay */
	public static void postDelayedAlarm(long delayMillis, final String action) {
		// This is a Handler post, not an AlarmManager alarm, so it fires only if the process is
		// still alive after the delay.
		MAIN_HANDLER.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The application context is read when the post fires; if it is missing, the
				// broadcast is dropped.
				Context context = com.brivelin.base.BriveLinApplication.getInstance();
				if (context != null) {
					sendBroadcast(context, action);
				}
			}
		}, delayMillis);
	}

	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system reports.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo service : services) {
				// Matched by fully qualified class name, so a service with the same simple name in
				// another package does not match.
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Simple names of the services, comma separated */
	public static String formatRunningServices(Collection<Class<? extends Service>> services) {
		StringBuilder builder = new StringBuilder();
		for (Class<? extends Service> service : services) {
			// Example: services A and B give "A, B", and an empty collection gives an empty
			// string.
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(service.getSimpleName());
		}
		return builder.toString();
	}

	/** The frames of the throwable's stack trace, in a list that can be changed */
	public static List<String> stackTraceToList(Throwable throwable) {
		List<String> frames = new ArrayList<String>();
		for (StackTraceElement element : throwable.getStackTrace()) {
			frames.add(element.toString());
		}
		return frames;
	}

	/** The ids joined by commas, to be used inside an SQL "IN (...)" or a URL path */
	public static String getSelectionString(List<Long> ids) {
		StringBuilder builder = new StringBuilder();
		for (Long id : ids) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			// Example: [3, 7, 9] gives "3,7,9".
			builder.append(id);
		}
		return builder.toString();
	}

	public static boolean checkEmail(String email) {
		// Null returns false instead of throwing. Otherwise the whole string must match the
		// platform's e-mail pattern.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String capitalize(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		// Only the first character changes: "photo album" gives "Photo album". Null and empty
		// strings come back unchanged.
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * SHA-1 of the file's content in lower-case hexadecimal, or null if the file can't be read.
	 */
	public static String computeSha1(File file) {
		// Declared outside the try so finally can close it; it stays null when opening the file
		// fails.
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			in = new FileInputStream(file);
			// Reads in 8 KB chunks, so a large file is never held in memory whole.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff makes negative bytes print as two hex digits. The 20-byte
				// digest gives 40 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (IOException e) {
			// A missing or unreadable file, including FileNotFoundException, gives null.
			Log.e(TAG, "Can't compute the SHA-1 of " + file, e);
			return null;
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-1, so its absence becomes an unchecked
			// exception instead of a null.
			throw new IllegalStateException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	public static float getDimentionResource(Resources resources, int resId) {
		// Returns the dimension converted to pixels for the current display.
		return resources.getDimension(resId);
	}

	/** EXIF orientation of the image, or {@link ExifInterface#ORIENTATION_UNDEFINED} */
	public static int getExifOrientation(String path) {
		try {
			// A file that cannot be read also gives ORIENTATION_UNDEFINED.
			return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
	}

	/** Whether an image with this EXIF orientation is turned by a quarter */
	public static boolean isNeedExchangeWidthAndHeight(int orientation) {
		// Transpose and transverse also turn the image by a quarter besides mirroring it, so width
		// and height swap for them too.
		return orientation == ExifInterface.ORIENTATION_ROTATE_90
				|| orientation == ExifInterface.ORIENTATION_ROTATE_270
				|| orientation == ExifInterface.ORIENTATION_TRANSPOSE
				|| orientation == ExifInterface.ORIENTATION_TRANSVERSE;
	}

	public static boolean isTablet(Context context) {
		// True for large and extra large screen sizes.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** Version code of the Facebook app, or -1 if it isn't installed */
	public static int getFbAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * Opens the mail composer. A resource id of 0 leaves that field empty.
	 *
	 * @return false if no application can send it
	 */
	public static boolean sendEmail(Activity activity, int toRes, int subjectRes, int bodyRes) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the choice to mail apps.
		intent.setType("message/rfc822");
		if (toRes != 0) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(toRes) });
		}
		if (subjectRes != 0) {
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectRes));
		}
		if (bodyRes != 0) {
			intent.putExtra(Intent.EXTRA_TEXT, activity.getString(bodyRes));
		}
		// Checked first so that the usual no-app case returns false without an exception. The
		// catch still covers an app that disappears in between.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Gives the list view the height of all its rows, for a list inside a scrolling view */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Each row is measured at no more than the list's current width and at whatever height it
		// wants.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter create every row anew for measuring.
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: three rows of 40 px with a 2 px divider give 120 + 2 × 2 = 124 px.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
