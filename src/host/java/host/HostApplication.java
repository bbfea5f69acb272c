package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvatro.core.ui.ApplicationService;
import com.syvatro.mypermissions.core.MyPermissionsStandaloneApplication;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: before the manifest's Application starts, it writes
 * the app's own settings that point it at the backend stand-in on this machine (the current
 * environment Custom with its address, and the debug URL substitutions for the absolute hosts the
 * code names), then starts the Application as the manifest names it.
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
		// Robolectric answers a bind with no binder; the system creates the app's own service and
		// hands over the binder its onBind gives.
		Intent service = new Intent(this, ApplicationService.class);
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(this, ApplicationService.class),
				Robolectric.setupService(ApplicationService.class).onBind(service));
	}
}
