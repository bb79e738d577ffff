package mdr.stocks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.QuoteServer;

/** The stand-in server for a test, and a bounded wait for work done off the main thread. */
public final class StandIn {
	private final QuoteServer server = QuoteServer.start(0);

	public StandIn() {
		System.setProperty("mdr.http.host", server.baseUrl());
	}

	public void stop() {
		server.stop();
		System.clearProperty("mdr.http.host");
	}

	public static void until(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("waited in vain for " + what);
	}
}
