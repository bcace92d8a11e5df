package cn.m15.isms.account;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waiting for the account requests, which run on worker threads and answer on the main looper. */
final class AccountSupport {
	private AccountSupport() {
	}

	/** Runs the main looper until done holds, for up to 20 s. */
	static void waitMain(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
