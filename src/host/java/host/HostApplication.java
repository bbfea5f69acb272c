package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.syvatro.core.ui.ApplicationService;
import com.syvatro.mypermissions.core.MyPermissionsStandaloneApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: before the manifest's Application starts, it writes
 * the app's own settings that point it at the backend stand-in on this machine (the current
 * environment Custom with its address, and the debug URL substitutions for the absolute hosts the
 * code names), then starts the Application as the manifest names it. It also does the system's part
 * for the manifest's service, which Robolectric leaves out: a started ApplicationService is created
 * and handed its start command on the main thread, and binding it hands back its binder.
 */
public class HostApplication extends MyPermissionsStandaloneApplication {

	/** The stand-in's address, set by whoever starts the app (StartApp, a test) before the Application is created. */
	public static String backend;

	@Override
	public void onCreate() {
		if (backend != null) {
			SharedPreferences.Editor prefs = getSharedPreferences("MyPermissions_Preferences", 0).edit();
			prefs.putString("KEY_currentEnvironment", "Custom").putString("KEY_customDebugEnvironment", backend);
			prefs.putString("KEY_debugUrlSubstituteFrom1", "https://users.service.example:443").putString("KEY_debugUrlSubstituteTo1", backend);
			prefs.putString("KEY_debugUrlSubstituteFrom2", "https://analytics.service.example").putString("KEY_debugUrlSubstituteTo2", backend);
			prefs.putString("KEY_debugUrlSubstituteFrom3", "http://ip-api.com").putString("KEY_debugUrlSubstituteTo3", backend);
			prefs.commit();
		}
		super.onCreate();
	}

	private ServiceController<ApplicationService> applicationService;
	private int startId;

	/** The app's ApplicationService, once the app has started or bound it (null before). */
	public ApplicationService getApplicationService() {
		return applicationService == null ? null : applicationService.get();
	}

	@Override
	public ComponentName startForegroundService(Intent intent) {
		ComponentName name = super.startForegroundService(intent);
		runService(intent);
		return name;
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (isApplicationService(intent))
			shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), applicationService(intent).get().onBind(intent));
		return super.bindService(intent, connection, flags);
	}

	private boolean isApplicationService(Intent intent) {
		return intent.getComponent() != null && ApplicationService.class.getName().equals(intent.getComponent().getClassName());
	}

	private synchronized ServiceController<ApplicationService> applicationService(Intent intent) {
		if (applicationService == null)
			applicationService = Robolectric.buildService(ApplicationService.class, intent);
		return applicationService;
	}

	private void runService(final Intent intent) {
		if (!isApplicationService(intent))
			return;
		final ServiceController<ApplicationService> service = applicationService(intent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (startId == 0)
					service.create();
				service.withIntent(intent).startCommand(0, ++startId);
			}
		});
	}
}
