/*
 * startBackend leaves the backend address, keep folder, older preferences and clock switch in
 * HostApplication's static fields before the Application is created. start then fills the package
 * manager, launches the first activity onto the static stack shown, and runs each step followed by
 * waitFor and print. Time passes only in waitFor, which idles the main looper in real-time slices
 * and calls system after each, so activities the app starts or finishes reach shown there. Steps,
 * find and print read the screen through top, the last entry of shown. later adds the later:
 * minutes to install times.
 */
package host;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.android.vending.billing.IInAppBillingService;
import com.syvatro.mypermissions.v4.activities.MP4Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app under Robolectric, its host here. It starts the backend
 * stand-in, creates the Application the manifest names (through HostApplication, which points it at the
 * stand-in), launches MP4Activity, takes the steps given in -Dsteps, prints what the screen shows after
 * each and writes a PNG of the last screen to -Dshot (default target/start/screen.png).
 * Steps, separated by ';': tap:ID_OR_TEXT, touch:ID_OR_TEXT, type:ID=TEXT, menu:ID (an options menu item, as picked
 * from the toolbar's overflow), back, wait:SECONDS, login:SERVICE=ACCOUNT (see signIn). A view is found by its id,
 * its text or its content description in brackets, as printed ("[description]"); tap also taps a link with that text
 * inside a text; ID_OR_TEXT#N picks the N-th such view from the top where several show; touch sends a real touch
 * (down, up) to the window at the view's centre, for views that answer touches rather than clicks.
 * The system's steps: notification:TEXT[/ACTION] taps a notification (or its action), later:MINUTES lets device time
 * pass, install:PACKAGE=Label:PERMISSION,... installs or updates an app, expire: ends the online services' sessions.
 * After each step it prints the notifications shown and the toast shown since the step before.
 * -Dapps=package=Label:PERMISSION,...;... sets the apps installed on the device (default DEVICE_APPS).
 * -Dlink=URI opens the app with that link, as a campaign link would; -Dlog=true prints the app's log.
 * -Dkeep=DIR keeps the app's data between runs: restored from DIR at start, saved to it at the end.
 * -Dolder=KEY=VALUE;... places the older app's preferences before the start (see HostApplication.olderApp);
 * -DupgradeMandatory=true and -Dcountry=CC are the backend stand-in's settings (see Backend).
 * The app's classes are instrumented, so the clocks they read are the device's (see HostApplication.deviceClock).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class, qualifiers = "w360dp-h640dp", instrumentedPackages = "com.syvatro.")
public class StartApp {

	/** The app's activities on the screen, the top one last (see system). */
	public static final List<ActivityController<? extends FragmentActivity>> shown = new ArrayList<>();
	/** The device time that later: steps let pass, in milliseconds. */
	private static long later;
	/** The toasts shown up to the last step's print. */
	private int toasts;

	/** Runs before Robolectric creates the Application. */
	@BeforeClass
	public static void startBackend() throws Exception {
		// ShadowLog.stream is where Robolectric sends the app's android.util.Log output; left
		// unset, nothing of it is printed.
		if (Boolean.getBoolean("log"))
			ShadowLog.stream = System.out;
		// Port 0 asks for any free port; a kept run replaces it with the port used last time.
		int port = 0;
		if (System.getProperty("keep") != null) {
			HostApplication.keep = new File(System.getProperty("keep"));
			// the stand-in's port of the kept run before, so that the addresses the app stored still lead to it
			File portFile = new File(HostApplication.keep, "backend.port");
			// A missing file, as on a first kept run, leaves 0; the file holds the bare port
			// number written below.
			port = portFile.isFile() ? Integer.parseInt(new String(Files.readAllBytes(portFile.toPath())).trim()) : 0;
		}
		HttpServer server;
		try {
			server = backend.Backend.start(port);
		} catch (BindException busy) {
			// If the kept port is taken by now, any free port is used instead, and the new number
			// is written back below so the next kept run tries that one.
			server = backend.Backend.start(0);
		}
		// Built from the port actually bound, not the one asked for, so the fallback above is
		// reported correctly.
		HostApplication.backend = "http://127.0.0.1:" + server.getAddress().getPort();
		if (HostApplication.keep != null) {
			// mkdirs first, since a new keep folder may not exist yet and the write would fail.
			HostApplication.keep.mkdirs();
			Files.write(new File(HostApplication.keep, "backend.port").toPath(), String.valueOf(server.getAddress().getPort()).getBytes());
		}
		HostApplication.olderApp = System.getProperty("older");
		// Always on for this run, so later: steps move the device clock and alarms fire as it
		// passes them.
		HostApplication.deviceClock = true;
	}

	/** The apps the run installs on the device when -Dapps gives none: package=Label:PERMISSION,PERMISSION;... */
	public static final String DEVICE_APPS = "com.example.flashlight=Flashlight:CAMERA,ACCESS_FINE_LOCATION,READ_CONTACTS;"
			+ "com.example.notes=Notes:;com.example.chat=Chat:READ_SMS,RECORD_AUDIO,CAMERA,READ_CONTACTS,ACCESS_FINE_LOCATION";

	/** Installs apps on Robolectric's package manager, with their labels and requested permissions (see DEVICE_APPS). */
	public static void installApps(String apps) {
		// Empty pieces, as after a trailing ';', are skipped; every other piece needs an '='
		// because nameRest[1] is read.
		for (String app : apps.split(";")) {
			if (app.trim().isEmpty())
				continue;
			// Example: "com.example.notes=Notes:" gives the package "com.example.notes", the label
			// "Notes" and an empty permission text, which leaves requestedPermissions empty.
			String[] nameRest = app.trim().split("=", 2), labelPermissions = nameRest[1].split(":", 2);
			PackageInfo info = new PackageInfo();
			info.packageName = nameRest[0];
			info.versionName = "1.0";
			// Real time plus the minutes later: steps added, so an app installed after "later:60"
			// looks an hour newer.
			info.lastUpdateTime = System.currentTimeMillis() + later;
			PackageInfo before = installed(nameRest[0]);
			// An update keeps the first install time and only moves the last update time.
			info.firstInstallTime = before != null ? before.firstInstallTime : info.lastUpdateTime;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = nameRest[0];
			info.applicationInfo.nonLocalizedLabel = labelPermissions[0];
			info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "/data/app/" + nameRest[0] + "/base.apk";
			List<String> permissions = new ArrayList<>();
			// A short name such as CAMERA becomes android.permission.CAMERA; a name with a dot is
			// taken as a full name as it stands.
			for (String permission : labelPermissions[1].split(","))
				if (!permission.isEmpty())
					permissions.add(permission.contains(".") ? permission : "android.permission." + permission);
			info.requestedPermissions = permissions.toArray(new String[0]);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
			// its icon: a square in a colour taken from its name
			Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			// The hash's low 24 bits give the colour and the top byte is forced to opaque: a hash
			// of 0x12345678 gives 0xff345678. The same name always gives the same colour.
			icon.eraseColor(0xff000000 | nameRest[0].hashCode());
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(nameRest[0],
					new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
			// each opens from the launcher, through a main activity
			ComponentName main = new ComponentName(nameRest[0], nameRest[0] + ".MainActivity");
			// Registered with a launcher intent filter so that queries for ACTION_MAIN with
			// CATEGORY_LAUNCHER find the app.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
		}
	}

	/** The installed package's info, or null. */
	private static PackageInfo installed(String packageName) {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The install:PACKAGE=Label:PERMISSION,... step, the package installer's part: installs the app, or updates it
	 * with the permissions given when it is there, and tells the manifest's receivers (PACKAGE_ADDED or PACKAGE_REPLACED).
	 */
	public static void install(String app) {
		// Checked before installApps, which would otherwise make every install look like an
		// update.
		String packageName = app.split("=", 2)[0].trim();
		boolean update = installed(packageName) != null;
		installApps(app);
		// The data is package:NAME; EXTRA_REPLACING is set on both broadcasts, true only for an
		// update.
		broadcast(new Intent(update ? Intent.ACTION_PACKAGE_REPLACED : Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null))
				.putExtra(Intent.EXTRA_REPLACING, update));
	}

	/**
	 * Registers the store's billing service on the device, as the store app would provide it: the billing
	 * stand-in (IInAppBillingService.Stub, which answers unpaid) bound through the intent the app's IabHelper uses.
	 */
	public static void installBilling() {
		// setPackage matters: the resolve info and binder are registered for this exact intent, so
		// only an intent built the same way finds them.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.android.vending";
		service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, service);
		// Binding then hands the connection a fresh IInAppBillingService.Stub in this process
		// rather than a remote service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), new IInAppBillingService.Stub());
	}

	/** The screens the app started, its own and other apps', in order (see system). */
	public static final List<Intent> systemScreens = new ArrayList<>();

	/** The app's activity on top of the screen. */
	public static FragmentActivity top() {
		// Fails on an empty shown; start puts MP4Activity there before any step reads it.
		return shown.get(shown.size() - 1).get();
	}

	/**
	 * The system's part for the screens the app starts and ends. An activity of the app's own comes on top (a
	 * single-top one already on top gets the intent instead), and one that finished goes, showing the one under it.
	 * Of another app's screens the system uninstaller confirms and removes the package (the app's activity pauses,
	 * the package goes, PACKAGE_REMOVED is broadcast, the activity resumes); any other (app settings, store, share) is
	 * only printed.
	 */
	public static void system() {
		// The bottom activity is never popped, even when finishing, so top always has one to
		// return. Each pop destroys the finished activity, then restarts and resumes the one under
		// it.
		while (shown.size() > 1 && top().isFinishing()) {
			shown.remove(shown.size() - 1).pause().stop().destroy();
			shown.get(shown.size() - 1).restart().resume();
		}
		// The target of an uninstall's pause and resume, moved up whenever an own activity is
		// opened.
		ActivityController<? extends FragmentActivity> controller = shown.get(shown.size() - 1);
		Intent started;
		// Drains every start recorded since the last call, including starts made while earlier
		// ones were being opened.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			systemScreens.add(new Intent(started)); // as started: the app may change the one it is handed
			// Only an explicit intent naming this package counts as the app's own; an implicit
			// intent (no component) is always treated as another app's screen.
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				open(started);
				controller = shown.get(shown.size() - 1);
				continue;
			}
			System.out.println("=== system screen: " + started.getAction() + " " + (started.getData() != null ? started.getData() : ""));
			if (Intent.ACTION_UNINSTALL_PACKAGE.equals(started.getAction())) {
				// The data is package:NAME, whose scheme-specific part is the bare package name.
				String packageName = started.getData().getSchemeSpecificPart();
				controller.pause();
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(packageName);
				broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
				controller.resume();
				System.out.println("=== system uninstaller removed " + packageName);
			}
		}
	}

	/** Brings the app's activity that the intent names on top of the one shown (see system). */
	@SuppressWarnings("unchecked")
	private static void open(Intent intent) {
		// below becomes the activity under the new one.
		ActivityController<? extends FragmentActivity> below = shown.get(shown.size() - 1);
		System.out.println("=== the app opens " + intent.getComponent().getShortClassName());
		// Paused before the new activity is created and stopped only after it is set up, the order
		// used when one activity covers another.
		below.pause();
		// Same class and FLAG_ACTIVITY_SINGLE_TOP: the existing activity gets onNewIntent and
		// resumes, and nothing is pushed.
		if (below.get().getClass().getName().equals(intent.getComponent().getClassName()) && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			below.newIntent(intent).resume();
			return;
		}
		try {
			// setup drives the new activity through create, start, post-create, resume and
			// visible, with the intent as its getIntent.
			shown.add(Robolectric.buildActivity((Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		below.stop();
	}

	/**
	 * Delivers a system broadcast to the manifest's receivers that the package manager resolves for it (Robolectric
	 * registers them by action only, so broadcasts with data, such as package ones, would reach none).
	 */
	public static void broadcast(Intent intent) {
		// Each match gets a new receiver instance from its no-argument constructor, called on the
		// current thread with the Application as context, in the order the package manager returns
		// them.
		for (ResolveInfo receiver : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(RuntimeEnvironment.getApplication(), intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void start() throws Exception {
		// Apps and billing are in place before the first activity starts, so they are already
		// there if the app lists apps or binds billing during its start.
		installApps(System.getProperty("apps", DEVICE_APPS));
		installBilling();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// With a link the launch intent carries it as data; ACTION_MAIN and the launcher category
		// stay.
		if (System.getProperty("link") != null)
			intent.setData(Uri.parse(System.getProperty("link")));
		shown.add(Robolectric.buildActivity(MP4Activity.class, intent).setup());
		// Two seconds for the start's background work and first draw before the first print.
		waitFor(2);
		print("start");
		String steps = System.getProperty("steps", "");
		// An empty steps property gives one empty piece, which is skipped, so the run only prints
		// the start and takes the shot.
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty())
				continue;
			// Read fresh for each step, since the step before may have opened or closed an
			// activity.
			FragmentActivity activity = top();
			if (step.startsWith("tap:")) {
				// A link inside a text is tried first; only when none matches is a view found and
				// clicked, climbing to its clickable ancestor.
				if (!tapLink(activity.getWindow().getDecorView(), step.substring(4)))
					find(step.substring(4), false).performClick();
			}
			else if (step.startsWith("touch:"))
				touch(find(step.substring(6), true));
			else if (step.startsWith("type:")) {
				// Split at the first '=' only, so the typed text may itself hold '='.
				String[] idText = step.substring(5).split("=", 2);
				((EditText) find(idText[0], true)).setText(idText[1]);
			} else if (step.startsWith("menu:"))
				shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(step.substring(5), "id", activity.getPackageName()));
			else if (step.equals("back"))
				activity.onBackPressed();
			else if (step.startsWith("wait:"))
				waitFor(Double.parseDouble(step.substring(5)));
			else if (step.startsWith("login:")) {
				String[] serviceAccount = step.substring(6).split("=", 2);
				signIn(activity, serviceAccount[0], serviceAccount[1]);
			} else if (step.startsWith("notification:"))
				tapNotification(step.substring(13));
			else if (step.startsWith("later:")) {
				// Fractions work: later:1.5 gives 90000 milliseconds.
				long minutes = (long) (Double.parseDouble(step.substring(6)) * 60000);
				// Kept for installApps, which stamps installs made after this step with the
				// moved-on time.
				later += minutes;
				SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + minutes); // the alarms due by then go off at once
			}
			else if (step.startsWith("install:"))
				install(step.substring(8));
			else if (step.equals("expire:"))
				expire();
			else
				throw new IllegalArgumentException("unknown step: " + step);
			// One second after every step for the app to react, then the screen is printed under
			// the step's own text.
			waitFor(1);
			print(step);
		}
		// Written only after all steps succeed; an unknown or failing step ends the run by
		// exception before the shot and the save.
		shot(new File(System.getProperty("shot", "target/start/screen.png")));
		// Saved only at the end of a completed run; a run that fails midway leaves the kept
		// preferences and databases as they were.
		if (HostApplication.keep != null)
			((HostApplication) RuntimeEnvironment.getApplication()).saveData();
	}

	/**
	 * The login:SERVICE=ACCOUNT step: the part of the service's sign-in page and of the WebView showing it,
	 * which under Robolectric loads no page and runs no script. On the shown web view's page of that service
	 * (the stand-in's sign-in form) it signs in as the account and keeps the cookie the page sets through
	 * CookieManager for the page's address, as the WebView would; it tells the web view's client the page has
	 * loaded; and it runs the script the app then gives the web view (a javascript: URL) with the objects the
	 * app added to it, as the WebView would.
	 */
	public static void signIn(Activity activity, String service, String account) throws Exception {
		// The first shown WebView found depth-first in the window, or null.
		WebView webView = webView(activity.getWindow().getDecorView());
		String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
		// The loaded address must hold /services/SERVICE/, so the step fails loudly when the app
		// shows another page or none.
		if (url == null || !url.contains("/services/" + service + "/"))
			throw new IllegalStateException("no sign-in page of " + service + " shown: " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			// The form has one field, account, URL-encoded.
			out.write(("account=" + URLEncoder.encode(account, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		boolean signedIn = false;
		// Index 0 is the status line, whose key is null, so the loop starts at 1 and stops at the
		// first header without a key; every Set-Cookie header is stored, so a page setting several
		// cookies sets them all.
		for (int i = 1; connection.getHeaderFieldKey(i) != null; i++)
			if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				CookieManager.getInstance().setCookie(url, connection.getHeaderField(i));
				signedIn = true;
			}
		connection.getInputStream().close();
		if (!signedIn)
			throw new IllegalStateException("the sign-in page of " + service + " set no cookie for " + account);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Under Robolectric nothing calls these, so the app's client learns of the load only here;
		// the wait below then looks for the javascript: URL the app loads in answer.
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		// Up to 100 waits of at least 0.1 seconds each, so roughly ten seconds or more pass before
		// the step gives up.
		for (int i = 0; i < 100 && !shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"); i++)
			waitFor(0.1);
		String script = shadowOf(webView).getLastLoadedUrl();
		if (!script.startsWith("javascript:"))
			throw new IllegalStateException("the app gave the sign-in page no script");
		Context context = Context.enter();
		try {
			// -1 runs the script in Rhino's interpreter instead of compiling it to Java classes.
			context.setOptimizationLevel(-1);
			Scriptable scope = context.initStandardObjects();
			// Every word starting with an underscore may name an added object: in "_login.done(1)"
			// the match is "_login"; words that name no added object are skipped.
			Matcher names = Pattern.compile("\\b_\\w+").matcher(script);
			while (names.find()) {
				Object api = shadowOf(webView).getJavascriptInterface(names.group());
				if (api != null)
					ScriptableObject.putProperty(scope, names.group(), new JavascriptInterfaceObject(api));
			}
			context.evaluateString(scope, script.substring("javascript:".length()), url, 1, null);
		} finally {
			// Paired with enter above, even when evaluation throws.
			Context.exit();
		}
	}

	/** What a WebView makes of an object the app adds to it: the object's @JavascriptInterface methods, by name. */
	private static final class JavascriptInterfaceObject extends ScriptableObject {

		JavascriptInterfaceObject(final Object api) {
			// getMethods gives the public methods, inherited ones too; only those annotated
			// @JavascriptInterface become script functions.
			for (final Method method : api.getClass().getMethods()) {
				if (!method.isAnnotationPresent(JavascriptInterface.class))
					continue;
				method.setAccessible(true); // the app's interfaces are often classes of its own package only
				put(method.getName(), this, new BaseFunction() {
					@Override
					public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
						// Missing arguments are passed as undefined and converted to the
						// parameter's type; extra arguments are ignored.
						Object[] parameters = new Object[method.getParameterCount()];
						for (int i = 0; i < parameters.length; i++)
							parameters[i] = Context.jsToJava(i < args.length ? args[i] : Undefined.instance, method.getParameterTypes()[i]);
						try {
							// The result is converted back for the script; any exception,
							// including one the method itself throws, becomes a script error, so
							// the evaluation in signIn fails with it.
							return Context.javaToJS(method.invoke(api, parameters), scope);
						} catch (Exception e) {
							throw Context.throwAsScriptRuntimeEx(e);
						}
					}
				});
			}
		}

		@Override
		public String getClassName() {
			return "JavascriptInterface";
		}
	}

	private static WebView webView(View view) {
		// A hidden WebView counts as none; children are searched first to last, so the first in
		// layout order wins.
		if (view instanceof WebView)
			return view.isShown() ? (WebView) view : null;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Lets the main looper run what the app's background threads post to it, for that long; its clock (the device's)
	 * moves on with the real one, so what the app posts with a delay, and the alarms it sets, run when they are due.
	 * The screen is drawn at each step, as a display would, so animations (the drawer sliding open) play out.
	 */
	static void waitFor(double seconds) throws InterruptedException {
		// passed is how much of the elapsed real time the looper has already been advanced by.
		long start = System.currentTimeMillis(), passed = 0;
		do {
			long now = System.currentTimeMillis() - start;
			// Advances the main looper only by the real time since the last pass, so its clock
			// keeps pace with the wall clock; a one-second wait takes up to about twenty passes of
			// 50 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
			passed = now;
			// Skipped before the first activity is pushed, where top would fail.
			if (!shown.isEmpty()) {
				system();
				draw(top());
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() - start < seconds * 1000);
		// A last idle runs what is due at the final clock without moving it further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Canvas frame;

	private static void draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Not laid out yet: nothing to draw.
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		// One canvas is kept across calls and rebuilt only when the window size changes; the
		// picture itself is never read.
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
			frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		root.draw(frame);
	}

	private View find(String idOrText, boolean exact) {
		// Always among shown views only; exact decides only whether to climb.
		View view = find(top().getWindow().getDecorView(), idOrText, true);
		if (view == null)
			throw new IllegalStateException("nothing shown with id or text: " + idOrText);
		// For taps the match may be a plain label inside a clickable row, so the search climbs to
		// the nearest clickable ancestor; the decor view is the furthest it can reach.
		while (!exact && !view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		return view;
	}

	/**
	 * The view under root with that id, text or content description in brackets ("[description]"), or null; with
	 * ID_OR_TEXT#N, the N-th of them from the top. shownOnly: only a view shown on the screen, else also one hidden
	 * (in the closed drawer, say).
	 */
	public static View find(View root, String idOrText, boolean shownOnly) {
		int nth = 0;
		// Only a trailing # with digits counts: "Item#2" picks the second match, while "#2 item"
		// is looked up as it stands.
		if (idOrText.matches(".*#[0-9]+")) {
			nth = Integer.parseInt(idOrText.substring(idOrText.lastIndexOf('#') + 1));
			idOrText = idOrText.substring(0, idOrText.lastIndexOf('#'));
		}
		// getIdentifier gives 0 for a name that is no id, which skips the id search.
		int id = root.getResources().getIdentifier(idOrText, "id", root.getContext().getPackageName());
		View byId = id != 0 ? find(root, id, null, new int[]{nth}, shownOnly) : null;
		// When the id exists but no shown view has it, the text search starts over with a fresh
		// count.
		return byId != null ? byId : find(root, 0, idOrText, new int[]{nth}, shownOnly);
	}

	/** The view on top with that id or text; with ID_OR_TEXT#N, the N-th of them in the layout's order (top first). */
	private static View find(View view, int id, String text, int[] nth, boolean shownOnly) {
		// A view that is not shown hides its whole subtree too.
		if (shownOnly && !shown(view))
			return null;
		// With an id only the id is compared; with text, a TextView's trimmed text or the
		// bracketed content description, ignoring case. nth[0] counts down only on matches: with
		// #2 the first match leaves 1 and is passed over, the second reaches 0 and is returned;
		// without # the first match returns at once.
		if ((id != 0 ? view.getId() == id : view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())
				|| text.equalsIgnoreCase("[" + view.getContentDescription() + "]")) && --nth[0] <= 0)
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0, count = ((ViewGroup) view).getChildCount(); i < count; i++) {
				// While a count is running, children go in layout order; otherwise the last child
				// comes first, the one drawn on top. The one-element array shares the count across
				// the whole walk.
				View found = find(((ViewGroup) view).getChildAt(nth[0] > 0 ? i : count - 1 - i), id, text, nth, shownOnly);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps a link (a clickable span) shown with that text inside a text; false when there is none. */
	private boolean tapLink(View view, String text) {
		// Hidden views and their subtrees hold no tappable link.
		if (!shown(view))
			return false;
		if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
			Spanned spanned = (Spanned) ((TextView) view).getText();
			// The text the span covers must equal the step's text, ignoring case: the whole span,
			// not a part of it.
			for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
				if (text.equalsIgnoreCase(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString())) {
					link.onClick(view);
					return true;
				}
		}
		// Children last to first, so the one drawn on top wins.
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
				if (tapLink(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Touches the window at the view's centre, as a finger would: down, then up. */
	private void touch(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates of the centre: a 100 by 40 view at (20, 300) is touched at (70, 320).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View window = top().getWindow().getDecorView();
		// Both events share the down time and meta state 0; the up comes 50 ms later in event
		// time, a short tap rather than a long press.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static boolean shown(View view) {
		// isShown needs the view and all its ancestors visible; getGlobalVisibleRect adds that
		// some part of it lies on the screen, which rules out views scrolled away or of zero size.
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	private void print(String step) {
		FragmentActivity activity = top();
		System.out.println("=== after " + step + " (" + activity.getClass().getSimpleName() + ")");
		StringBuilder fragments = new StringBuilder();
		// Visible fragments only, each followed by its visible children, all on one line.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			fragments(fragment, fragments);
		System.out.println("fragments:" + fragments);
		print(activity.getWindow().getDecorView(), "");
		// the status bar
		for (StatusBarNotification posted : shadowOf(notifications()).getActiveNotifications()) {
			StringBuilder line = new StringBuilder("notification: ").append(texts(posted.getNotification()));
			for (Notification.Action action : posted.getNotification().actions == null ? new Notification.Action[0] : posted.getNotification().actions)
				line.append(" [").append(action.title).append("]");
			System.out.println(line);
		}
		// Only a toast shown since the last print is reported, and only the latest one; toasts
		// then moves up to the current count.
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
		toasts = ShadowToast.shownToastCount();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	/** A notification's title and text as the status bar shows them (its long text where it has one). */
	private static String texts(Notification notification) {
		CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
		// Example: title "Update" with text "Ready" gives "Update" and "Ready", each in quotes and
		// separated by a space; the quotes are part of what tapNotification matches against.
		return (title != null ? "\"" + title + "\" " : "") + "\"" + (text != null ? text : notification.extras.getCharSequence(Notification.EXTRA_TEXT)) + "\"";
	}

	/**
	 * The notification:TEXT[/ACTION] step, the status bar's part: taps the notification whose title or text holds TEXT,
	 * or that notification's action button, and sends its intent; a tap on the notification clears an auto-cancel one.
	 */
	private static void tapNotification(String textAction) throws Exception {
		// Split at the first '/', so the notification's text may not hold '/' but the action title
		// may.
		String[] parts = textAction.split("/", 2);
		for (StatusBarNotification posted : shadowOf(notifications()).getActiveNotifications()) {
			Notification notification = posted.getNotification();
			// A case-sensitive substring match against the quoted texts; notifications are tried
			// in the order the manager returns them.
			if (!texts(notification).contains(parts[0]))
				continue;
			if (parts.length == 1) {
				// Cancelled before the intent is sent, as tapping a notification of this kind
				// removes it from the status bar.
				if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
					notifications().cancel(posted.getTag(), posted.getId());
				// Whatever the intent starts is picked up by system in the waitFor after the step.
				notification.contentIntent.send();
				return;
			}
			// A notification with no action of that title, ignoring case, is passed over and the
			// next matching one is tried.
			for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions)
				if (parts[1].equalsIgnoreCase(String.valueOf(action.title))) {
					action.actionIntent.send();
					return;
				}
		}
		// Reached when no notification matches, or none of the matching ones has the action.
		throw new IllegalStateException("no notification shown with " + textAction);
	}

	/** The expire: step: the online services' stand-in ends every session (POST /_stub/reset, which also takes its seed again). */
	private static void expire() throws Exception {
		HttpURLConnection reset = (HttpURLConnection) new URL(HostApplication.backend + "/_stub/reset").openConnection();
		reset.setRequestMethod("POST");
		// getResponseCode sends the request; any status other than 200 ends the run.
		if (reset.getResponseCode() != 200)
			throw new IllegalStateException("the services' stand-in kept its sessions");
	}

	private void fragments(Fragment fragment, StringBuilder out) {
		// A hidden fragment's children are skipped along with it.
		if (fragment == null || !fragment.isVisible())
			return;
		out.append(' ').append(fragment.getClass().getSimpleName());
		for (Fragment child : fragment.getChildFragmentManager().getFragments())
			fragments(child, out);
	}

	private void print(View view, String indent) {
		// a WebView takes no size here, where it loads no page: it is listed with the address handed to it
		if (!shown(view) && !(view instanceof WebView && view.isShown()))
			return;
		String id = "";
		// Ids that are not resources make getResourceEntryName throw, and such views are listed
		// without an id.
		if (view.getId() > 0) {
			try {
				id = "#" + view.getResources().getResourceEntryName(view.getId());
			} catch (Exception e) {
				id = "";
			}
		}
		String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
		// The content description takes the place of an empty text, bracketed just as find
		// expects.
		if (text.isEmpty() && view.getContentDescription() != null)
			text = "[" + view.getContentDescription() + "]";
		String state = view instanceof Checkable ? ((Checkable) view).isChecked() ? " (checked)" : " (not checked)" : "";
		if (view instanceof WebView)
			text = String.valueOf(shadowOf((WebView) view).getLastLoadedUrl());
		boolean group = view instanceof ViewGroup;
		// Only views with an id or a text get a line; newlines become spaces so each view stays on
		// one line.
		if (!id.isEmpty() || !text.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + (text.isEmpty() ? "" : " \"" + text.replace("\n", " ") + "\"") + state);
		// Indentation grows only under a printed view, so unnamed layout containers add no depth.
		if (group)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), !id.isEmpty() || !text.isEmpty() ? indent + "  " : indent);
	}

	private void shot(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		// Drawn fresh at the window's current size instead of reusing the canvas kept by draw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// getAbsoluteFile first, so that a bare file name still has a parent folder to create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + file);
	}
}
