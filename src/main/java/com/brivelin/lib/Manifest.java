/*
 * Exposes a permission name string as the constant permission.C2D_MESSAGE.
 */
package com.brivelin.lib;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.brivelin.android.permission.C2D_MESSAGE";
	}
}
