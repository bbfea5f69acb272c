/*
 * Runs the debug tools without their menu: the tests open DebugUtils' list dialogs through its
 * static builders, or, in select, construct its anonymous menu listeners by reflection and hand
 * them a MenuNode id. pick then clicks a row of the latest AlertDialog. Each step waits a second
 * on the main looper, so posted work runs before the checks. find walks a view tree depth-first
 * for the first view of a type, optionally holding some text, and serves both the URL field lookup
 * and pickService's row search.
 */
package com.syvatro.mypermissions.ui.v0;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvatro.core.consts.Environments;
import com.syvatro.core.menu.MenuGroup;
import com.syvatro.core.menu.MenuNode;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.AppTest;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.partner.debug.DebugPartnerManager;
import com.syvatro.mypermissions.managers.partner.interfaces.Partner;
import com.syvatro.mypermissions.managers.partner.interfaces.PartnerStatusListener;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.dialog.V4_Dialogs;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.ui.serviceLogin.FragmentV4_ServiceLoginWebView;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The debug tools. Under Robolectric the certificate is Production, so the floating bug is not
 * added and the menu holds nothing; the items are run through DebugUtils' own entry points.
 */
public class DebugUtilsTest extends AppTest {

	@Test
	public void productionBuildHasNoDebugMenu() throws Exception {
		MP4Activity activity = launch();
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.DebugFrame));
		// getDebugMenuGroup returns an empty array here, so there is no group to show.
		assertEquals(0, DebugUtils.getDebugMenuGroup(activity).length);
	}

	@Test
	public void networkErrorDevButtonPicksTheEnvironment() throws Exception {
		MP4Activity activity = launch();
		V4_PreferencesManager preferences = activity.getManager(V4_PreferencesManager.class);
		// a Facebook session the sign-in page kept for the scanner, and a server that is not there
		preferences.new StringPreference("-facebook__Cookie", null, V4_PreferencesManager.PreferencesType.Scripts).set("facebook_session=old");
		// The backend URL held before the change is kept, so the Dev dialog can put it back later.
		String standIn = preferences.customDebugEnvironment.get();
		preferences.customDebugEnvironment.set("http://127.0.0.1:1");
		// The service picker is placed in RootFrame directly, instead of being reached through the
		// app's own screens.
		activity.getFragmentController().replaceFragment(new FragmentV4_ServicePicker(), R.id.RootFrame, true, null);
		waitFor(1);
		pickService(activity, ServiceType.Facebook);

		assertEquals(activity.getString(R.string.V4_ErrorHandling__ServerUnreachableTitle),
				((TextView) activity.findViewById(R.id.Label_Title)).getText().toString());
		// the renderer shows Dev only when MiniCy.isDebug(), which is false in every build here
		activity.findViewById(R.id.ButtonDialog_Dev).performClick();
		waitFor(1);
		// The Custom row is taken at Custom's position in Environments.values().
		pick(Arrays.asList(Environments.values()).indexOf(Environments.Custom));
		AlertDialog urlDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A null text makes find return the first EditText in the dialog's view tree.
		EditText url = find(urlDialog.getWindow().getDecorView(), EditText.class, null);
		// The field opens holding the URL stored in customDebugEnvironment.
		assertEquals("http://127.0.0.1:1", url.getText().toString());
		url.setText(standIn);
		urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(1);

		assertEquals(Environments.Custom, preferences.currentEnvironment.get());
		assertEquals(standIn, preferences.customDebugEnvironment.get());
		// the service answers again: its ended session leads to its sign-in page
		pickService(activity, ServiceType.Facebook);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame) instanceof FragmentV4_ServiceLoginWebView);
	}

	@Test
	public void fakeNotificationIsPosted() throws Exception {
		MP4Activity activity = launch();
		DebugUtils.buildNotificationDialog(activity);
		// Picks the row at UpgradeMandatory's ordinal; besides posting the notification, the pick
		// must also leave UpgradeManager reporting a mandatory upgrade.
		pick(V4_DebugNotifications.UpgradeMandatory.ordinal());

		assertTrue(activity.getManager(UpgradeManager.class).isUpgradeMandatory());
		assertTrue(shown(activity, R.string.V4_Notification_UpgradeMandatory_Title));
	}

	@Test
	public void catalogueShowsDialogsTheAppShowsItself() throws Exception {
		MP4Activity activity = launch();
		DebugUtils.buildPossibleDialogsDialog(activity);
		// The catalogue entry must open the same dialog the app shows, which is checked through
		// its body text.
		pick(V4_Dialogs.Dialog_NoBrowableActivities.ordinal());

		TextView body = (TextView) activity.findViewById(R.id.Label_SubTitle);
		assertEquals(activity.getString(R.string.V4_ErrorDialog_NoActivities), body.getText().toString());
	}

	@Test
	public void resetClearsTheInstallation() throws Exception {
		MP4Activity activity = launch();
		V4_PreferencesManager preferences = activity.getManager(V4_PreferencesManager.class);
		// Read before the reset, to check afterwards that a new UUID was made.
		String uuid = preferences.installationUUID.get();
		preferences.seenRateCard.set(true);
		// A real notification is posted, so its removal by the reset can be checked.
		activity.getManager(V4_NotificationManager.class).notifyUpgradeMandatory();
		waitFor(1);
		assertTrue(shown(activity, R.string.V4_Notification_UpgradeMandatory_Title));

		select(activity, 300);

		// All four effects are checked after a single select call, which has already waited a
		// second.
		assertFalse(preferences.seenRateCard.get());
		assertNotEquals(uuid, preferences.installationUUID.get());
		assertFalse(shown(activity, R.string.V4_Notification_UpgradeMandatory_Title));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void partnerFlagsSwitchCampaignAndGrace() throws Exception {
		MP4Activity activity = launch();
		// Collects statuses in the order the listener hears them.
		final List<Partner.PartnerStatus> heard = new ArrayList<>();
		activity.addListener(new PartnerStatusListener() {
			@Override
			public void onPartnerStatusChanged(Partner.PartnerStatus status) {
				heard.add(status);
			}
		});

		// Node 402 opens the features list each time; Grace is picked once and Campaign twice, so
		// Campaign ends off.
		select(activity, 402);
		pick(DebugPartnerFeatures.Grace.ordinal());
		assertTrue(DebugPartnerFeatures.Grace.isEnabled());
		// with the campaign on, the debug partner answers from its (random) mock server replies
		select(activity, 402);
		pick(DebugPartnerFeatures.Campaign.ordinal());
		assertTrue(DebugPartnerFeatures.Campaign.isEnabled());
		select(activity, 402);
		pick(DebugPartnerFeatures.Campaign.ordinal());

		assertFalse(DebugPartnerFeatures.Campaign.isEnabled());
		assertFalse(activity.getManager(DebugPartnerManager.class).isCurrentPartner());
		// One status is expected per pick, in the order of the picks.
		assertEquals(Arrays.asList(Partner.PartnerStatus.GraceUpdated, Partner.PartnerStatus.Enabled, Partner.PartnerStatus.Disabled), heard);
	}

	/**
	 * Picks a node of the debug menu through the handler getDebugMenuGroup gives its groups, as the
	 * floating bug does on a debug build.
	 */
	private static void select(BaseActivity activity, int id) throws Exception {
		// Tries DebugUtils$1, $2 and onward, and uses the first class that implements
		// OnMenuNodeSelectedListener; if the number runs past the last such class, Class.forName
		// throws ClassNotFoundException.
		for (int i = 1; ; i++) {
			Class<?> type = Class.forName(DebugUtils.class.getName() + "$" + i);
			if (!MenuGroup.OnMenuNodeSelectedListener.class.isAssignableFrom(type))
				continue;
			Constructor<?> constructor = type.getDeclaredConstructors()[0];
			Class<?>[] parameters = constructor.getParameterTypes();
			Object[] args = new Object[parameters.length];
			for (int p = 0; p < parameters.length; p++)
				args[p] = parameters[p].isInstance(activity) ? activity : activity.getManager(V4_PreferencesManager.class);
			constructor.setAccessible(true);
			((MenuGroup.OnMenuNodeSelectedListener) constructor.newInstance(args)).onMenuNodeSelected(new MenuNode(id, 0, ""));
			waitFor(1);
			return;
		}
	}

	/** Picks a row of the list dialog shown last. */
	private static void pick(int position) throws InterruptedException {
		// The latest dialog must be an AlertDialog with a list, or this line fails.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The row view is built from the adapter with no recycled view, and the position also
		// serves as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		waitFor(1);
	}

	private static void pickService(MP4Activity activity, ServiceType service) throws InterruptedException {
		// Only rows the RecyclerView currently holds as children are searched.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_social_apps);
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), TextView.class, service.getDisplayName()) != null) {
				list.getChildAt(i).performClick();
				// Waits two seconds, for the work the tap starts.
				waitFor(2);
				return;
			}
		throw new AssertionError("no row for " + service);
	}

	private static <T extends View> T find(View view, Class<T> type, String text) {
		// When text is given, the view is cast to TextView, so type must be a TextView kind; the
		// tree is searched depth-first and the first match wins.
		if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text)))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Whether a notification with that title is in the status bar. */
	private static boolean shown(Context context, int titleId) {
		return shownNotification(context, titleId) != null;
	}
}
