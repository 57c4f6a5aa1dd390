/*
 * Detects a shake from accelerometer readings by counting strong moves that follow each other
 * quickly. Each reading is compared with the last counted one and with gravity. A strong reading
 * starts or extends the current streak. Enough moves within the time limits call the listener and
 * clear the streak, which lives in instance fields.
 */
package com.brivelin.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells of a shake of the phone: several strong moves of the accelerometer, in changing
 * directions, within a short time.
 */
public class ShakeEventListener implements SensorEventListener {

	/** Acceleration (beyond gravity, m/s²) that counts as a move */
	private static final float MIN_FORCE = 10f;
	/** Moves needed for a shake */
	private static final int MIN_DIRECTION_CHANGE = 3;
	/** Longest pause between two moves of a shake, in ms */
	private static final long MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 200;
	/** Longest time of a whole shake, in ms */
	private static final long MAX_TOTAL_DURATION_OF_SHAKE = 400;

	private long mFirstDirectionChangeTime = 0;
	private long mLastDirectionChangeTime = 0;
	private int mDirectionChangeCount = 0;
	private float lastX = 0, lastY = 0, lastZ = 0;

	private OnShakeListener mShakeListener;

	public interface OnShakeListener {
		void onShake();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		// Events without a sensor are still handled; only other sensor types are ignored.
		if (se.sensor != null && se.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float x = se.values[0];
		float y = se.values[1];
		float z = se.values[2];
		// Change in the summed axes since the last counted move. Example: a last counted sum of
		// 9.8 and a new sum of 22.0 give 12.2, which is above MIN_FORCE.
		float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);
		// Magnitude minus standard gravity, so a phone at rest gives about 0.
		float acceleration = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;

		if (totalMovement > MIN_FORCE || acceleration > MIN_FORCE) {
			long now = System.currentTimeMillis();
			// A first move starts the streak with both times set to now, so the pause test below
			// passes and it counts as move one.
			if (mFirstDirectionChangeTime == 0) {
				mFirstDirectionChangeTime = now;
				mLastDirectionChangeTime = now;
			}
			// Example: moves at 0, 120 and 250 ms pass this test with pauses of 120 and 130 ms.
			// The third brings the count to 3 at 250 ms after the first, under 400 ms, so onShake
			// fires.
			if (now - mLastDirectionChangeTime < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE) {
				mLastDirectionChangeTime = now;
				mDirectionChangeCount++;
				// Only counted moves become the reference for totalMovement.
				lastX = x;
				lastY = y;
				lastZ = z;
				// Once the first move is 400 ms old, the count keeps growing without firing until
				// a pause resets the streak.
				if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE
						&& now - mFirstDirectionChangeTime < MAX_TOTAL_DURATION_OF_SHAKE) {
					if (mShakeListener != null) {
						mShakeListener.onShake();
					}
					resetShakeParameters();
				}
			} else {
				// A pause of 200 ms or more drops the streak. The move that ended it is not
				// counted, so the next strong move starts afresh.
				resetShakeParameters();
			}
		}
	}

	private void resetShakeParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		// After a reset the reference is zero, so the next totalMovement is the whole sum of the
		// new reading's axes.
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
