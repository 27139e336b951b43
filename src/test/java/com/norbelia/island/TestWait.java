/*
 * Gives up after about ten seconds and fails the calling test.
 */
package com.norbelia.island;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the condition holds, for work that other threads hand back. */
public final class TestWait {

	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Each of the 200 rounds idles, checks, then sleeps 50 ms: 200 × 50 ms is ten seconds of
		// sleeping.
		for (int i = 0; i < 200; i++) {
			// Delivers messages posted from other threads, so the check sees their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
