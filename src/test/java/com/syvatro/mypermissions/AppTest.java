package com.syvatro.mypermissions;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.parse.Parse;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.v4.activities.MP4Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;
import host.HostApplication;
import host.StartApp;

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
	 * Each test is a new process of the app, but Robolectric keeps static fields across the tests it runs in one
	 * sandbox: the next test's Application must build its own MiniCy (the managers) and Picasso instead of
	 * finding this one's, and set up Parse's SDK (the usage tracker's) again; its offline queue never started here.
	 */
	@After
	public void endProcess() throws Exception {
		for (Field field : new Field[]{MiniCyBuilder.class.getDeclaredField("instance"), Picasso.class.getDeclaredField("singleton"),
				Parse.class.getDeclaredField("eventuallyQueue")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
		Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
		StartApp.shown.clear();
	}

	/** Launches the app's launcher activity as the system would, with the store's billing service, and lets it settle. */
	protected MP4Activity launch() throws InterruptedException {
		StartApp.installBilling();
		StartApp.systemScreens.clear();
		StartApp.shown.add(Robolectric.buildActivity(MP4Activity.class).setup());
		MP4Activity activity = (MP4Activity) StartApp.top();
		waitFor(1);
		return activity;
	}

	/** The next screen the app started, whether or not the system's part (StartApp.system) has taken it yet. */
	protected static Intent nextStartedActivity() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return started != null || StartApp.systemScreens.isEmpty() ? started : StartApp.systemScreens.remove(0);
	}

	/** The notification shown with that title, or null. */
	protected static Notification shownNotification(Context context, int titleId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification notification : manager.getActiveNotifications())
			if (context.getString(titleId).equals(String.valueOf(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))))
				return notification.getNotification();
		return null;
	}

	/**
	 * Lets the main looper run what the app posts to it, for that long (its clock follows the real one), with the
	 * system's part (StartApp.system) for the screens the app starts.
	 */
	protected static void waitFor(double seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (!StartApp.shown.isEmpty())
				StartApp.system();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
