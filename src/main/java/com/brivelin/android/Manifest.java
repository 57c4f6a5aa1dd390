/*
 * Holds the permission name string used for receiving GCM messages, as a constant.
 */
package com.brivelin.android;

public final class Manifest {
    public static final class permission {
        /**
         * Permission for receiving GCM messages
         */
        public static final String C2D_MESSAGE ="com.brivelin.android.permission.C2D_MESSAGE";
    }
}
