package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvatro.mypermissions.v4.activities.MP4Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app under Robolectric, its host here. It starts the backend
 * stand-in, creates the Application the manifest names (through HostApplication, which points it at the
 * stand-in), launches MP4Activity, takes the steps given in -Dsteps, prints what the screen shows after
 * each and writes a PNG of the last screen to -Dshot (default target/start/screen.png).
 * Steps, separated by ';': tap:ID_OR_TEXT, type:ID=TEXT, menu:ID (an options menu item, as picked from the
 * toolbar's overflow), back, wait:SECONDS.
 * -Dapps=package=Label:PERMISSION,...;... sets the apps installed on the device (default DEVICE_APPS).
 * -Dlink=URI opens the app with that link, as a campaign link would; -Dlog=true prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class StartApp {

	private FragmentActivity activity;

	/** Runs before Robolectric creates the Application. */
	@BeforeClass
	public static void startBackend() throws Exception {
		if (Boolean.getBoolean("log"))
			ShadowLog.stream = System.out;
		HostApplication.backend = "http://127.0.0.1:" + backend.Backend.start(0).getAddress().getPort();
	}

	/** The apps the run installs on the device when -Dapps gives none: package=Label:PERMISSION,PERMISSION;... */
	public static final String DEVICE_APPS = "com.example.flashlight=Flashlight:CAMERA,ACCESS_FINE_LOCATION,READ_CONTACTS;"
			+ "com.example.notes=Notes:;com.example.chat=Chat:READ_SMS,RECORD_AUDIO,CAMERA,READ_CONTACTS,ACCESS_FINE_LOCATION";

	/** Installs apps on Robolectric's package manager, with their labels and requested permissions (see DEVICE_APPS). */
	public static void installApps(String apps) {
		for (String app : apps.split(";")) {
			if (app.trim().isEmpty())
				continue;
			String[] nameRest = app.trim().split("=", 2), labelPermissions = nameRest[1].split(":", 2);
			PackageInfo info = new PackageInfo();
			info.packageName = nameRest[0];
			info.versionName = "1.0";
			info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = nameRest[0];
			info.applicationInfo.nonLocalizedLabel = labelPermissions[0];
			info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "/data/app/" + nameRest[0] + "/base.apk";
			List<String> permissions = new ArrayList<>();
			for (String permission : labelPermissions[1].split(","))
				if (!permission.isEmpty())
					permissions.add(permission.contains(".") ? permission : "android.permission." + permission);
			info.requestedPermissions = permissions.toArray(new String[0]);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
			// its icon: a square in a colour taken from its name
			Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			icon.eraseColor(0xff000000 | nameRest[0].hashCode());
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(nameRest[0],
					new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
			// each opens from the launcher, through a main activity
			ComponentName main = new ComponentName(nameRest[0], nameRest[0] + ".MainActivity");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
		}
	}

	@Test
	public void start() throws Exception {
		installApps(System.getProperty("apps", DEVICE_APPS));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("link") != null)
			intent.setData(Uri.parse(System.getProperty("link")));
		ActivityController<MP4Activity> controller = Robolectric.buildActivity(MP4Activity.class, intent).setup();
		activity = controller.get();
		waitFor(2);
		print("start");
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty())
				continue;
			if (step.startsWith("tap:"))
				find(step.substring(4), false).performClick();
			else if (step.startsWith("type:")) {
				String[] idText = step.substring(5).split("=", 2);
				((EditText) find(idText[0], true)).setText(idText[1]);
			} else if (step.startsWith("menu:"))
				shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(step.substring(5), "id", activity.getPackageName()));
			else if (step.equals("back"))
				activity.onBackPressed();
			else if (step.startsWith("wait:"))
				waitFor(Double.parseDouble(step.substring(5)));
			else
				throw new IllegalArgumentException("unknown step: " + step);
			waitFor(1);
			print(step);
		}
		shot(new File(System.getProperty("shot", "target/start/screen.png")));
	}

	/** Lets the main looper run what the app's background threads post to it, for that long. */
	private void waitFor(double seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View find(String idOrText, boolean exact) {
		View root = activity.getWindow().getDecorView();
		int id = activity.getResources().getIdentifier(idOrText, "id", activity.getPackageName());
		View byId = id != 0 ? find(root, id, null) : null;
		View view = byId != null ? byId : find(root, 0, idOrText);
		if (view == null)
			throw new IllegalStateException("nothing shown with id or text: " + idOrText);
		while (!exact && !view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		return view;
	}

	private View find(View view, int id, String text) {
		if (!shown(view))
			return null;
		if (id != 0 ? view.getId() == id : view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = find(((ViewGroup) view).getChildAt(i), id, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private boolean shown(View view) {
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	private void print(String step) {
		System.out.println("=== after " + step + " (" + activity.getClass().getSimpleName() + ")");
		StringBuilder fragments = new StringBuilder();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			fragments(fragment, fragments);
		System.out.println("fragments:" + fragments);
		print(activity.getWindow().getDecorView(), "");
	}

	private void fragments(Fragment fragment, StringBuilder out) {
		if (fragment == null || !fragment.isVisible())
			return;
		out.append(' ').append(fragment.getClass().getSimpleName());
		for (Fragment child : fragment.getChildFragmentManager().getFragments())
			fragments(child, out);
	}

	private void print(View view, String indent) {
		if (!shown(view))
			return;
		String id = "";
		if (view.getId() > 0) {
			try {
				id = "#" + view.getResources().getResourceEntryName(view.getId());
			} catch (Exception e) {
				id = "";
			}
		}
		String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
		boolean group = view instanceof ViewGroup;
		if (!id.isEmpty() || !text.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + (text.isEmpty() ? "" : " \"" + text.replace("\n", " ") + "\""));
		if (group)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), !id.isEmpty() || !text.isEmpty() ? indent + "  " : indent);
	}

	private void shot(File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + file);
	}
}
