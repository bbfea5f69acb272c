package com.syvatro.mypermissions;

import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.v4.activities.MP4Activity;

import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import backend.Backend;
import host.HostApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app: the backend stand-in runs on this machine, and the Application
 * the manifest names starts pointed at it (HostApplication writes the app's own settings first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public abstract class AppTest {

	protected static HttpServer server;

	/** Runs before Robolectric creates the Application. */
	@BeforeClass
	public static void startBackend() throws Exception {
		if (Boolean.getBoolean("log"))
			ShadowLog.stream = System.out;
		if (server == null)
			server = Backend.start(0);
		HostApplication.backend = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Robolectric gives each test a new Application but keeps the classes, so the process-wide
	 * singletons (MiniCy with its managers, Picasso's) are cleared for the next test's Application
	 * to build its own, as a new process would.
	 */
	@After
	public void clearProcess() throws Exception {
		for (Field field : new Field[]{MiniCyBuilder.class.getDeclaredField("instance"), Picasso.class.getDeclaredField("singleton")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Launches the app's launcher activity as the system would, and lets it settle. */
	protected MP4Activity launch() throws InterruptedException {
		MP4Activity activity = Robolectric.buildActivity(MP4Activity.class).setup().get();
		waitFor(1);
		return activity;
	}

	/** Lets the main looper run what the app's background threads post to it, for that long. */
	protected static void waitFor(double seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
