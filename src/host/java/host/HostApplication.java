/*
 * The static fields are filled in by whoever starts the run before Robolectric creates the
 * Application, and onCreate reads them once, in a fixed order, before handing over to the app's
 * own start: the clock first, then the kept files, then preference writes committed to disk.
 * Restoring comes before any preference file is opened, so the restored files are what the
 * preferences load, and the backend keys written afterwards replace kept values of the same keys.
 * One lazily built service controller serves both the start path and the bind path, and startId
 * tells whether it has been created. saveData runs copyData the other way at the end of a run.
 */
package host;

import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syvatro.core.ui.ApplicationService;
import com.syvatro.mypermissions.core.MyPermissionsStandaloneApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: before the manifest's Application starts, it writes
 * the app's own settings that point it at the backend stand-in on this machine (the current
 * environment Custom with its address, and the debug URL substitutions for the absolute hosts the
 * code names), then starts the Application as the manifest names it. Given a keep folder, it first
 * restores the app's data (its preferences and databases) from there, and saveData() writes them back.
 * Given the older app's preferences, it first writes them to that app's file, as an upgrade from it finds them. Asked
 * to (deviceClock), it sets the device's clock to the time of day and has the alarm manager deliver the alarms that
 * fall due as that clock moves on. It also does the system's part for the manifest's service, which Robolectric
 * leaves out: a started ApplicationService is created and handed its start command on the main thread, and binding
 * it hands back its binder.
 */
public class HostApplication extends MyPermissionsStandaloneApplication {

	/** The stand-in's address, set by whoever starts the app (StartApp, a test) before the Application is created. */
	public static String backend;
	/** The folder the app's data is kept in between runs (-Dkeep), or null for a fresh start. */
	public static File keep;
	/**
	 * The older app's preferences as "KEY=VALUE;KEY=VALUE" (APPLICATION_VERSION_CODE is a number, the
	 * others texts, e.g. SERVER_SESSION_ID, INSTALLATION_UUID, Cookie_facebook), or null for none.
	 */
	public static String olderApp;
	/**
	 * True: the device's clock (SystemClock, which the instrumented app classes read for System.currentTimeMillis too)
	 * starts at the time of day, and alarms are delivered when that clock reaches them (the start command moves it).
	 */
	public static boolean deviceClock;

	@Override
	public void onCreate() {
		// Done before super.onCreate, so the app's start already reads the device clock and the
		// alarms it sets there are delivered automatically.
		if (deviceClock) {
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			ShadowAlarmManager.setAutoSchedule(true);
		}
		// A failed copy ends the start with an IllegalStateException rather than going on with
		// partly restored data.
		if (keep != null) {
			try {
				copyData(keep, getDataDir());
			} catch (IOException e) {
				throw new IllegalStateException("can't restore the app's data from " + keep, e);
			}
		}
		if (backend != null) {
			// Mode 0 is MODE_PRIVATE. The editor only touches the keys put here, so other
			// preferences restored from the keep folder stay as they were.
			SharedPreferences.Editor prefs = getSharedPreferences("MyPermissions_Preferences", 0).edit();
			prefs.putString("KEY_currentEnvironment", "Custom").putString("KEY_customDebugEnvironment", backend);
			prefs.putString("KEY_debugUrlSubstituteFrom1", "https://users.service.example:443").putString("KEY_debugUrlSubstituteTo1", backend);
			prefs.putString("KEY_debugUrlSubstituteFrom2", "https://analytics.service.example").putString("KEY_debugUrlSubstituteTo2", backend);
			prefs.putString("KEY_debugUrlSubstituteFrom3", "http://ip-api.com").putString("KEY_debugUrlSubstituteTo3", backend);
			// Puts the same pair of keys again, so within this one edit the later value replaces
			// the analytics substitution as pair 2 whenever older preferences are given.
			if (olderApp != null) // its trusted apps; the family-hub sign-up this pair served is in no menu
				prefs.putString("KEY_debugUrlSubstituteFrom2", "https://mobile-api.example").putString("KEY_debugUrlSubstituteTo2", backend);
			// commit writes synchronously, so the file holds these keys before super.onCreate lets
			// the app read them.
			prefs.commit();
		}
		if (olderApp != null) {
			SharedPreferences.Editor older = getSharedPreferences("MyPermissionsPerferences", 0).edit();
			// Example: "APPLICATION_VERSION_CODE=12; SERVER_SESSION_ID=abc" gives the int 12 and
			// the string "abc"; an empty piece between two semicolons has an empty key and is
			// skipped.
			for (String pair : olderApp.split(";")) {
				// The limit 2 keeps any further '=' inside the value, and trim drops the space
				// after each ';'.
				String[] keyValue = pair.trim().split("=", 2);
				if (keyValue[0].equals("APPLICATION_VERSION_CODE"))
					older.putInt(keyValue[0], Integer.parseInt(keyValue[1]));
				else if (!keyValue[0].isEmpty())
					older.putString(keyValue[0], keyValue[1]);
			}
			older.commit();
		}
		// Only now does the app's own start run, on the files prepared above.
		super.onCreate();
	}

	/** Writes the app's preferences and databases to the keep folder. */
	public void saveData() throws IOException {
		// Flushes the writes the app queued with apply(), which would otherwise be missing from
		// the copy.
		QueuedWork.waitToFinish(); // preferences still being written
		copyData(getDataDir(), keep);
	}

	/**
	 * Copies only the top-level files of shared_prefs and databases; a folder missing in from
	 * (listFiles gives null) is skipped, and a file already in to is overwritten.
	 */
	private static void copyData(File from, File to) throws IOException {
		for (String folder : new String[]{"shared_prefs", "databases"}) {
			File[] files = new File(from, folder).listFiles();
			if (files == null)
				continue;
			new File(to, folder).mkdirs();
			for (File file : files)
				Files.copy(file.toPath(), new File(new File(to, folder), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Built on the first start or bind and then reused, so both paths reach one service instance.
	 */
	private ServiceController<ApplicationService> applicationService;
	/**
	 * Start commands handed so far; 0 means the service has not been created yet.
	 */
	private int startId;

	/** The app's ApplicationService, once the app has started or bound it (null before). */
	public ApplicationService getApplicationService() {
		return applicationService == null ? null : applicationService.get();
	}

	@Override
	public ComponentName startForegroundService(Intent intent) {
		// super lets Robolectric record the start as usual; the service itself only runs through
		// runService.
		ComponentName name = super.startForegroundService(intent);
		runService(intent);
		return name;
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		// Registers the service's own binder for this intent before super binds, so the connection
		// receives what ApplicationService.onBind returns; other intents go to super unchanged.
		if (isApplicationService(intent))
			shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), applicationService(intent).get().onBind(intent));
		return super.bindService(intent, connection, flags);
	}

	private boolean isApplicationService(Intent intent) {
		return intent.getComponent() != null && ApplicationService.class.getName().equals(intent.getComponent().getClassName());
	}

	/**
	 * synchronized because the app may start or bind the service from other threads; without it
	 * two controllers could be built, each holding its own instance.
	 */
	private synchronized ServiceController<ApplicationService> applicationService(Intent intent) {
		if (applicationService == null)
			applicationService = Robolectric.buildService(ApplicationService.class, intent);
		return applicationService;
	}

	private void runService(final Intent intent) {
		if (!isApplicationService(intent))
			return;
		final ServiceController<ApplicationService> service = applicationService(intent);
		// Posted rather than run at once, so the service runs on the main thread when the looper
		// next runs (as in waitFor), not on the caller's thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Checked inside the runnable, so two starts posted before either runs still
				// create the service once: the first sets startId to 1 and the second sees it.
				if (startId == 0)
					service.create();
				// Start ids go 1, 2, 3 and so on, one per start command, with flags 0.
				service.withIntent(intent).startCommand(0, ++startId);
			}
		});
	}
}
