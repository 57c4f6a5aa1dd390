/*
 * Process-wide backend runtime setting, starting as LIVE; the field is public and can be
 * reassigned.
 */
package com.brivelin;

import com.brivelin.utils.Constants;

public class BriveLinConfig {
    public static Constants.RuntimeConfig BACKEND = Constants.RuntimeConfig.LIVE;
}
