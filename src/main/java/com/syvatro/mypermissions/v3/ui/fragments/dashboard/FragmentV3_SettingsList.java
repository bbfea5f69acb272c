/*
 * Shows the settings list in the dashboard drawer, built from a static tree of headed groups and
 * entries. On every resume the adapter flattens the tree into rows and drops Upgrade and Change
 * Password when they do not apply. Taps are routed by the tapped row's title string id to screens,
 * analytics events and actions. Group rows render as headers, with an account-type label under
 * Account only. Entry rows render an icon and a label, and the Logout label depends on how the
 * user signed in.
 */
package com.syvatro.mypermissions.v3.ui.fragments.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.ApplicationType;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.billing.PlayStoreBillingManager_V3;
import com.syvatro.mypermissions.managers.feedback.FeedbackManager;
import com.syvatro.mypermissions.ui.fragments.titles.DashboardTitleBarFragment;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;

import java.util.ArrayList;

public final class FragmentV3_SettingsList extends MyPermissionsFragment
		implements AdapterView.OnItemClickListener {
	/**
	 * The tree is static and shared by all instances. Root has title -1 and holds advance,
	 * account, showUsSomeLove and about in display order. Flattening yields a header row followed
	 * by that group's entries: 3 + 4 + 4 + 5 = 16 rows before removals.
	 */
	static SettingsGroup Root;
	static SettingsNode changePassword;
	/**
	 * Kept in static fields so buildModel can remove these same objects from the flattened rows by
	 * reference.
	 */
	static SettingsNode upgrade;

	static {

		/** Advance Settings **/
		SettingsNode addOnlineService = new SettingsNode(
				R.drawable.icon_menu__add_service,
				R.string.SettingsScreen__AddOnlineService);
		SettingsNode rescan = new SettingsNode(
				R.drawable.icon_menu__rescan_services,
				R.string.SettingsScreen__ReScan);
		SettingsGroup advance = new SettingsGroup(
				R.string.SettingsScreen__TitleAdvanced, addOnlineService,
				rescan);

		/** Account Setting **/

        changePassword = new SettingsNode(
                R.drawable.icon_menu__password,
                R.string.SettingsScreen__ChangePassword);

		upgrade = new SettingsNode(
                R.drawable.icon_menu__upgrade,
				R.string.SettingsScreen__Upgrade);

		SettingsNode signup = new SettingsNode(
				R.drawable.icon_menu__signup,
				R.string.SettingsScreen__Logout);
		SettingsGroup account = new SettingsGroup(
				R.string.SettingsScreen__TitleAccount, changePassword,
				upgrade, signup);

		/** About Settings **/
		SettingsNode aboutMyPermissions = new SettingsNode(
				R.drawable.icon_menu__about,
				R.string.SettingsScreen__AboutMyPermissions);
		SettingsNode faq = new SettingsNode(
				R.drawable.icon_menu__faq,
				R.string.SettingsScreen__FAQ);
		SettingsNode termsOfService = new SettingsNode(
				R.drawable.icon_menu__terms_of_service,
				R.string.SettingsScreen__TermsOfService);
		SettingsNode privacyPolicy = new SettingsNode(
				R.drawable.icon_menu__privacy_policy,
				R.string.SettingsScreen__PrivacyPolicy);
		SettingsGroup about = new SettingsGroup(
				R.string.SettingsScreen__About, aboutMyPermissions, faq,
				termsOfService, privacyPolicy);

		/** Show Us Some Love Settings **/
		SettingsNode rate = new SettingsNode(
				R.drawable.icon_menu__rate_us,
				R.string.SettingsScreen__Rate);
		SettingsNode share = new SettingsNode(
				R.drawable.icon_menu__share,
				R.string.SettingsScreen__Share);
		SettingsNode sendFeedback = new SettingsNode(
				R.drawable.icon_menu__send_feedback,
				R.string.SettingsScreen__SendFeedback);
		SettingsGroup showUsSomeLove = new SettingsGroup(
				R.string.SettingsScreen__ShowUsSomeLove, rate, share,
				sendFeedback);

		/** Root Group **/
		Root = new SettingsGroup(-1, advance, account, showUsSomeLove, about);
	}

	private ListView settingsList;
	SettingsNodesAdapter adapter;

	public FragmentV3_SettingsList() {
		super(R.layout.fragment_layout__dashboard_settings_screen);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		settingsList = (ListView) view.findViewById(R.id.SettingsList);

		// The adapter stays empty until onResume calls buildModel.
		adapter = new SettingsNodesAdapter(getActivity());
		settingsList.setAdapter(adapter);
		settingsList.setOnItemClickListener(this);
	}

	@Override
	public void render() {
		// The list is managed by this.adapter; nothing else on the page
		// needs rendering
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding on every resume picks up pro status, billing and sign-in changes made on
		// other screens.
		adapter.buildModel();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Dispatch uses the title string id, so header rows arriving here match no entry case and
		// reach the default branch.
		switch (adapter.getItem(position).getTitleId()) {

		case R.string.SettingsScreen__AddOnlineService:
			MyPermissionsApplication.openV3_ServicePickerScreen();
			break;

		// Flips the system-apps setting, redraws the dashboard fragment, then toggles the parent's
		// drawer.
		case R.string.SettingsScreen__ShowSystemApps:
			SocialAppsCache manager = application.getManager(SocialAppsCache.class);
			manager.toggleShowSystemApps();

			getFragmentByType(FragmentV3_Dashboard.class).render();
			getFragmentByType(FragmentV3_DashboardParent.class).toggleDrawer();

			break;

		case R.string.SettingsScreen__ReScan:
			getFragmentByType(DashboardTitleBarFragment.class).startScan(
					"Settings");

			break;
		case R.string.SettingsScreen__AboutMyPermissions:
			sendEvent("SETTINGS", "ABOUT", "", 1);
			sendView("/Settings/About");
			MyPermissionsApplication.openWebViewByUrl("ABOUT_SCREEN",
					"/whoweare", "ignore service", false);

			break;
		case R.string.SettingsScreen__FAQ:
			sendEvent("SETTINGS", "FAQ", "", 1);
			sendView("/Settings/FAQ");
			MyPermissionsApplication.openWebViewByUrl("FAQ_SCREEN",
					"/static/mobile/faq.html", "ignore service", false);

			break;
		case R.string.SettingsScreen__TermsOfService:
			sendEvent("SETTINGS", "TERMS_OF_USE", "", 1);
			MyPermissionsApplication.openTermsOfUsePage();

			break;
		case R.string.SettingsScreen__PrivacyPolicy:
			sendEvent("SETTINGS", "PRIVACY_POLICY", "", 1);
			MyPermissionsApplication.openPrivacyPolicyPage();

			break;
		case R.string.SettingsScreen__Rate:
			sendEvent("SETTINGS", "RATE_APP", "", 1);
			sendView("/Settings/Rate");
			application.getManager(FeedbackManager.class).openRateDialog();

			break;
		case R.string.SettingsScreen__Share:
			sendEvent("SETTINGS", "SHARE", "", 1);
			sendView("/Settings/Share");
			openShareMenu();

			break;
		case R.string.SettingsScreen__SendFeedback:
			sendEvent("SETTINGS", "SEND_FEEDBACK", "", 1);
			sendView("/Settings/Feedback");
			application.getManager(FeedbackManager.class).sendFeedback(getActivity());

			break;
        case R.string.SettingsScreen__ChangePassword:
            // Clears both password-reset flags before opening recovery with the registered email;
            // buildModel shows this row only when an email is registered.
            preferencesManager.setPasswordWasReset(false);
            preferencesManager.setNeedToResetPassword(null);
			MyPermissionsApplication.openV3_PasswordRecoveryScreen(
                    preferencesManager.getRegisteredEmail());

            break;
		case R.string.SettingsScreen__Upgrade:
			MyPermissionsApplication.openMonetizationActivity(null);

			break;
		case R.string.SettingsScreen__Logout:
            // Same test as the Logout row label in ListNodeRenderer, so the action matches the
            // text: anonymous users get account selection, others a log-out confirmation.
            if (preferencesManager.isAnonymouseSignIn()) {
                MyPermissionsApplication.openAccountSelectionForSignActivity();
            } else {
                MyPermissionsApplication.openLogOutConfirmationDialog();
            }

			break;
		default:
			// Clears the tapped row's background to transparent.
			view.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));

			break;
		}
	}

	/**
	 * getCount and getItem read nodes rather than the ArrayAdapter's own list, so the rows come
	 * only from buildModel.
	 */
	private class SettingsNodesAdapter extends ArrayAdapter<SettingsNode> {

		private LayoutInflater inflater;
		private ArrayList<SettingsNode> nodes = new ArrayList<SettingsNode>();

		public SettingsNodesAdapter(Context context) {
			super(context, -1);
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingsNode item = nodes.get(position);
			View view;

			// SettingsGroup is tested first because it extends SettingsNode; reversing the tests
			// would render headers as plain entries.
			if (item instanceof SettingsGroup) {
				view = getFilter((SettingsGroup) item, convertView);
			} else if (item instanceof SettingsNode) {
				view = createNodeLayout((SettingsNode) item, convertView);
			} else {
				throw new IllegalArgumentException(
						"Cannot process item in alerts adapater: " + item);
			}

			return view;
		}

		private View createNodeLayout(final SettingsNode item,
				View convertView) {
			View view = convertView;

			// A new row view is inflated on each call and given a fresh ListNodeRenderer as its
			// tag.
			view = inflater
					.inflate(R.layout.list_node__settings_node, null);
			view.setTag(new ListNodeRenderer(view));

			ListNodeRenderer uiComponentsHandler = (ListNodeRenderer) view
					.getTag();
			uiComponentsHandler.render(item);

			return view;
		}

		private View getFilter(SettingsGroup item, View convertView) {
			View view = convertView;

			view = inflater
					.inflate(R.layout.list_node__settings_category, null);
			view.setTag(new ListGroupRenderer(view));

			ListGroupRenderer uiComponentsHandler = (ListGroupRenderer) view
					.getTag();
			uiComponentsHandler.render(item);

			return view;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types: 1 for group headers and 0 for entries, matching getItemViewType.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return nodes.get(position) instanceof SettingsGroup ? 1 : 0;
		}

		@Override
		public int getCount() {
			return nodes.size();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			// Redraws the visible rows through their tags instead of calling the superclass;
			// header tags also pass the cast because ListGroupRenderer extends ListNodeRenderer.
			int children = settingsList.getChildCount();
			View child;

			for (int i = 0; i < children; i++) {
				child = settingsList.getChildAt(i);
				((ListNodeRenderer) child.getTag()).render(getItem(i));
			}
		}

		/**
		 * Clears, flattens Root, then removes rows. Example: a pro user with a registered email
		 * gets 15 rows; a non-pro user without an email, with billing enabled and not OldFlow,
		 * also gets 15; when both rows go, 14 remain.
		 */
		private void buildModel() {
			nodes.clear();
			Root.getFlatened(nodes);

			// Upgrade is removed if any of three holds: pro status, billing disabled, or the
			// OldFlow application type.
			if (preferencesManager.getProStatus()
					|| !application.getManager(PlayStoreBillingManager_V3.class).isEnabled()
                    || (getMyApplication().getApplicationType() == ApplicationType.OldFlow)) {
				nodes.remove(upgrade);
			}

            if (preferencesManager.getRegisteredEmail() == null) {
                nodes.remove(changePassword);
            }
        }

		@Override
		public SettingsNode getItem(int position) {
			return nodes.get(position);
		}
	}

	private class ListNodeRenderer {
		private View convertView;

		protected TextView label;
		protected ImageView icon;

		public ListNodeRenderer(View convertView) {
			this.convertView = convertView;
			this.label = (TextView) convertView
					.findViewById(R.id.SettingsNodeLabel);
			this.icon = (ImageView) convertView
					.findViewById(R.id.SettingsNodeIcon);
		}

		/**
		 * Chooses text and icon by title id. The system-apps row flips between hide and show text
		 * with the same icon. Logout shows the sign-up and sign-in titles joined by "/" for
		 * anonymous users, otherwise its own title, ": " and the registered email.
		 */
		public void render(SettingsNode item) {
			final int finalIconId;
			final String finalText;

			switch (item.getTitleId()) {
			case R.string.SettingsScreen__ShowSystemApps:
				SocialAppsCache manager = application.getManager(SocialAppsCache.class);

				if (manager.isShowingSystem()) {
					finalText = getString(R.string.SettingsScreen__HideSystemApps);
					finalIconId = R.drawable.icon_menu__system_apps;
				} else {
					finalIconId = R.drawable.icon_menu__system_apps;
					finalText = getString(R.string.SettingsScreen__ShowSystemApps);
				}

				break;

			case R.string.SettingsScreen__Logout:
                if (preferencesManager.isAnonymouseSignIn()) {
                    finalIconId = R.drawable.icon_menu__signup;
                    finalText = getString(R.string.SignInTitle__SignUp) + "/" +
                            getString(R.string.SignInTitle__SignIn);
                } else {
                    String userEmail = preferencesManager.getRegisteredEmail();
                    finalText = getString(item.getTitleId()) + ": "
                            + userEmail;
                    finalIconId = R.drawable.icon_menu__logout;
                }

				break;
			default:
				label.setVisibility(View.VISIBLE);
				finalText = getString(item.getTitleId());
				finalIconId = item.getIconId();

				break;
			}

			label.setText(finalText);
			// An icon id of -1 makes the icon INVISIBLE, which keeps its space, rather than GONE.
			icon.setVisibility(finalIconId == -1 ? View.INVISIBLE
					: View.VISIBLE);
			if (finalIconId != -1) {
				icon.setImageResource(finalIconId);
			}

			convertView.invalidate();
		}
	}

	private class ListGroupRenderer extends ListNodeRenderer implements
			View.OnClickListener {

		/** Components **/
		private TextView label2;

		/**
		 * The row's own click listener only clears the background; see onClick.
		 */
		public ListGroupRenderer(View convertView) {
			super(convertView);
			convertView.setOnClickListener(this);

			label2 = (TextView) convertView
					.findViewById(R.id.SettingsNodeLabel2);
		}

		/**
		 * Overloads rather than overrides render, so the version is chosen by the argument's
		 * static type; getFilter passes a SettingsGroup.
		 */
		public void render(SettingsGroup item) {
			label.setText(item.getTitleId());

			switch (item.getTitleId()) {
			// Only the Account header shows the second label, Premium or Basic by pro status;
			// other headers hide it with GONE.
			case R.string.SettingsScreen__TitleAccount:
				label2.setVisibility(View.VISIBLE);
				label2.setText(preferencesManager.getProStatus() ? R.string.AccountType_Premium
						: R.string.AccountType_Basic);

				break;

			default:
				label2.setVisibility(View.GONE);
				break;
			}
		}

		@Override
		public void onClick(View v) {
			v.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
		}
	}
}
