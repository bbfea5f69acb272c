/*
 * Base activity for the app's screens. At createView it fetches the social-network and preference
 * managers, and if social data hasn't loaded yet it opens the splash screen and finishes. Staging
 * and debug builds get a debug options menu. Error dialogs are posted through the application's
 * activity stack, so they appear on whichever activity is current. The error dialog and the
 * loading gauge overlay share dismissDialog, so opening a new error dialog closes the previous one
 * and hides the gauge.
 */
package com.syvatro.mypermissions.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.syvatro.core.ActivityStackAction;
import com.syvatro.core.consts.Environments;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.managers.locale.LocaleManager;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.ui.SmartActivity;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.CacheManager;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.managers.ProtectionManager;

import java.util.Vector;

/**
 * A base class for all my permission activities.
 * All common code is wrote here.
 */
public class MyPermissionsBaseActivity extends SmartActivity {
	 /**
	  * Assigned in initActivity and null until createView runs.
	  */
	 protected MyPreferencesManager preferencesManager;
	 protected SocialNetworksManager servicesManager;
	 private boolean destroyed;
	/**
	 * Kept from onCreateOptionsMenu so a selection can retitle it, and assigned only when the
	 * debug menu was inflated.
	 */
	private MenuItem productionSimulationMenuItem;
	protected boolean addToStack;
	/**
	 * Run in place of a missing retry action, so the dialog buttons can call run without a null
	 * check.
	 */
	protected static final Runnable EmptyRunnable = BL_ManagerDelegator.EmptyRunnable;
	/**
	 * The error dialog shown last; dismissDialog() closes it.
	 */
	private Dialog dialog;
	/**
	 * Created on the first showGaugeDialog and reused after that.
	 */
	private LoadingGaugeAPI loadingGaugeAPI;

	public MyPermissionsBaseActivity (String screenName){super(screenName);}

    public MyPermissionsBaseActivity() {

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); //it must be called before setContentView
		super.onCreate(savedInstanceState);
	}

	public final MyPermissionsApplication getMyApplication() {
		return (MyPermissionsApplication) getApplication();
	}
	
	
	/**
	 * Each attach appends, with no check for a fragment that is already present.
	 */
	private final Vector<MyPermissionsFragment> fragList = new Vector<MyPermissionsFragment>();
	final void onFragmentAttached(MyPermissionsFragment fragement)
	{
		fragList.add(fragement);
	}

	/**
	 * Renders every attached MyPermissionsFragment again.
	 */
	public final void renderFragments() {
		// Walks the base class's fragment list and skips any fragment that isn't a
		// MyPermissionsFragment.
		for (BaseFragment fragment : getFragments()) {
			if (fragment instanceof MyPermissionsFragment)
				((MyPermissionsFragment) fragment).render();
		}
	}

	@Override
	protected void createView(Bundle savedInstanceState) {
		// The managers are fetched before initApplication and before the base view is built. The
		// base view is still built even when initApplication has just finished the activity.
		initActivity();
		initApplication();
		super.createView(savedInstanceState);
	}

	protected void initActivity(){
		servicesManager = getMyApplication().getManager(SocialNetworksManager.class);
		preferencesManager = getMyApplication().getManager(MyPreferencesManager.class);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	public boolean initApplication() {
		 boolean result = true;

		// When no social data is loaded, the user is sent to the splash screen, this activity
		// closes and false is returned; otherwise cached items are fetched and true is returned.
		if (getMyApplication().getManager(SocialNetworksManager.class).hasLoadedData() == false) {

			MyPermissionsApplication.openSplashScreen();
			finish();
			result = false;

		} else {
			CacheManager cacheManager = getMyApplication().getManager(CacheManager.class);
			cacheManager.fetchCacheItems();
			result = true;
		}

        return result;
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Recorded on every resume, not only on the first launch.
		getMyApplication().getManager(MyPreferencesManager.class).appOpened();

        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	/**
	 * This replaces the platform method with a flag that onDestroy sets.
	 */
	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	protected void onDestroy() {
		// Set before the base teardown, so anything called during it already sees the activity as
		// destroyed.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		// The debug menu replaces the normal one in staging or debug runs; otherwise the base
		// class builds the menu.
		if (this.getMyBL_Manager().isStaging() || this.getMyBL_Manager().isDebugRunning())
		{
			getMenuInflater().inflate(R.menu.debug_menu, menu);
			// On staging, environment selection and production simulation are hidden. The crash
			// item below is hidden in every case.
			if(getMyBL_Manager().isStaging()){
				MenuItem menuItem = menu.findItem(R.id.EnvironmentSelection);
				menuItem.setVisible(false);
				menuItem = menu.findItem(R.id.SimulateProduction);
				menuItem.setVisible(false);
			}
			MenuItem menuItem = menu.findItem(R.id.CrashAppSelection);
			menuItem.setVisible(false);
			productionSimulationMenuItem = menu.findItem(R.id.SimulateProduction);
			// The title reads "Production Mode" while debug simulation is on and "Debug Mode"
			// otherwise.
			productionSimulationMenuItem.setTitle(getMyBL_Manager().isDebugSimulation() ? "Production Mode" : "Debug Mode");

			result = true;

		} else
			result = super.onCreateOptionsMenu(menu);
		return result;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.SimulateProduction:
				// Flips the simulation and retitles the retained item to match.
				getMyBL_Manager().setSimulateProduction(!getMyBL_Manager().isDebugSimulation());
				productionSimulationMenuItem.setTitle(getMyBL_Manager().isDebugSimulation() ? "Production Mode" : "Debug Mode");
				return true;
			case R.id.ToogleAppType:{
				// Toggles between OldFlow and ShareMonetization, so any other type, such as
				// Amazon, becomes OldFlow.
				if(getMyApplication().getApplicationType() == ApplicationType.OldFlow)
					getMyApplication().setApplicationType(ApplicationType.ShareMonetization);
				else
					getMyApplication().setApplicationType(ApplicationType.OldFlow);
				getMyApplication().toast("New Flow: " + getMyApplication().getApplicationType(), Toast.LENGTH_LONG);
				break;
			}
			case R.id.CrashAppSelection:
				throw new IllegalArgumentException("Intentional for testing");
			case R.id.EnvironmentSelection:
				openEnvironmentSelectionDialog(null);
				return true;
			case R.id.DeleteApps:
				// Only non-Android services are touched: their stored apps are deleted and their
				// old app id list is reset to an empty string.
				for (SocialService service : this.servicesManager.getUserServices()) {
					if (service.isAndroidService() == false)
					{
						getMyApplication().getManager(DB_Manager.class).getSocialAppAlertDB_Handler().deleteAppsForService(service.getKey());
						preferencesManager.putScriptValue(service.getOldAppIdsKey(), "");
					}
				}
				return true;
			case R.id.DeleteUser:
				getMyApplication().getManager(UserManager.class).deleteUser();
				break;
			case R.id.LanguageSelection:
				// After a language is picked, the view is rebuilt with no saved state so the new
				// strings load.
				getMyApplication().getManager(LocaleManager.class).openLanguagesSelectionMenu(
						new Runnable(){
                            @Override
                            public void run() {
                                createView(null);
                            }
                        });

				return true;
			case R.id.OpenSettings:
                getManager(UtilsManager.class).openApplicationDetailsScreen();
				return true;
			case R.id.OpenDigest:
				getMyApplication().getManager(ProtectionManager.class).showWeeklyDigestNotification();
				break;
	
			
		}

		// Items that end in break, and unknown ids, reach the base handler; items that return true
		// stop here.
		return super.onOptionsItemSelected(item);
	}


    protected MyPermissionsBL_Manager getMyBL_Manager() {
        // The cast assumes the application's BL manager is a MyPermissionsBL_Manager.
        return (MyPermissionsBL_Manager) getMyApplication().getBL_Manager();
    }

	/**
	 * Lists every Environments value and shows the current one in bold. Tapping a row sets the
	 * working environment and dismisses the dialog, which fires the optional dismiss listener.
	 */
	protected final void openEnvironmentSelectionDialog(DialogInterface.OnDismissListener dismisslistener) {
		final Dialog dialog = new Dialog(this);
		
		dialog.setTitle("Select Environment");
		dialog.setContentView(R.layout.debug_select_environment_layout);
		final ArrayAdapter<Environments> environmentsAdapter =
				new ArrayAdapter<Environments>(this, R.layout.debug_list_node_environment) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {

						// Reuses the recycled row when there is one and inflates a new row only
						// when there isn't.
						if (convertView == null) {
							convertView = getLayoutInflater().inflate(
									R.layout.debug_list_node_environment, null);

						}
						((TextView) convertView.findViewById(R.id.EnvironmentLabel)).setText(getItem(position)
								.getPrettyName());
						((TextView) convertView.findViewById(R.id.EnvironmentIP)).setText(getItem(position)
								.getBaseUrl());

						// Identity comparison is enough because the values are enum constants.
						boolean bold = getItem(position) == getMyBL_Manager().getEnvironment();
						((TextView) convertView.findViewById(R.id.EnvironmentLabel)).setTypeface(null,
								bold ? Typeface.BOLD : 0);
						((TextView) convertView.findViewById(R.id.EnvironmentIP)).setTypeface(null,
								bold ? Typeface.BOLD : 0);

						return convertView;
					}

				};
		
		for (Environments environment : Environments.values())
		{
			environmentsAdapter.add(environment);
		}

		ListView environmentsList = (ListView) dialog.findViewById(R.id.EnvironmentsList);
		environmentsList.setAdapter(environmentsAdapter);

		environmentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
                getMyApplication().setWorkingEnvironment(environmentsAdapter.getItem(position));
                dialog.dismiss();

			}
		});
		
		if(dismisslistener != null)
			dialog.setOnDismissListener(dismisslistener);

		dialog.show();
		
		
	}

	protected final void openServerErrorDialog(final Runnable retryAction, final DialogInterface.OnCancelListener onCancelListener)
	{
		// The server-error variant labels its button "Got it" and the no-internet variant labels
		// it "Retry"; both run retryAction when it is pressed.
		openErrorDialog_GenericAsync(retryAction, onCancelListener, R.string.ErrorDialog__CannotReachServerTitle, R.string.ErrorDialog__CannotReachServerBody, R.string.Text__GotIt);
	}
	@SuppressLint("NewApi")
	protected final void openErrorDialog_NoInternet(final Runnable retryAction, final DialogInterface.OnCancelListener onCancelListener)
	{
		openErrorDialog_GenericAsync(retryAction, onCancelListener, R.string.ErrorDialog__NoInternetTitle, R.string.ErrorDialog__NoInternetBody, R.string.Text__Retry);
	}
	
	protected final void openErrorDialog_GenericAsync(final Runnable retryAction, final DialogInterface.OnCancelListener onCancelListener, final int titleId, final int bodyId, final int actionButtonText) {
		// Runs against the application's current activity, falling back to this one when the
		// current activity isn't a MyPermissionsBaseActivity. The dialog work is moved onto that
		// activity's UI thread.
		getMyApplication().postActivityAction(new ActivityStackAction() {
			
			@Override
			public void execute(BaseActivity activity) {
				final MyPermissionsBaseActivity target = activity instanceof MyPermissionsBaseActivity ? (MyPermissionsBaseActivity) activity : MyPermissionsBaseActivity.this;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						target.dismissDialog();
						target.openErrorDialog_Generic(retryAction, onCancelListener, titleId, bodyId, actionButtonText);
					}
				});
				
			}
		});
	}
	
	@SuppressLint("NewApi")
	private final void openErrorDialog_Generic(final Runnable retryAction, final DialogInterface.OnCancelListener onCancelListener, int titleId, int bodyId, int actionButtonText) {
		// Does nothing when the activity is finishing or destroyed, because a dialog can't be
		// shown on such a window.
		if (!isFinishing() && !isDestroyed()) {
			dismissDialog();
			final Runnable runnable = retryAction == null ? EmptyRunnable : retryAction;
			final Dialog dialog = new Dialog(MyPermissionsBaseActivity.this);
			dialog.setTitle(titleId);
			dialog.setContentView(R.layout.dialog_server_connectivity_error_layout);

			TextView dialogBody = (TextView) dialog.findViewById(R.id.DialogBody);
			dialogBody.setText(bodyId);
			Button retryActionButton = (Button) dialog.findViewById(R.id.RetryActionButton);
			retryActionButton.setText(actionButtonText);
			Button chnageEnvironment = (Button) dialog.findViewById(R.id.ChangeEnvironment);
			// Opens the environment picker and closes this error dialog. When the picker closes,
			// the activity finishes if no environment is set; otherwise the retry action runs.
			chnageEnvironment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEnvironmentSelectionDialog(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
                            if (getMyBL_Manager().getEnvironment() == null)
                                finish();
                            else
							    runnable.run();
						}
					});
					dismissDialog();
				}
			});
			// Becomes visible only under debug simulation; otherwise it keeps the visibility set
			// in the layout.
			if(getMyBL_Manager().isDebugSimulation())
				chnageEnvironment.setVisibility(View.VISIBLE);
			retryActionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog();
					runnable.run();
				}
			});
			
			 
			ImageButton openWifiButton = (ImageButton) dialog.findViewById(R.id.OpenWifiSettings);
			openWifiButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					// The activity is started from the application context, which needs the
					// new-task flag.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getMyApplication().startActivity(intent);
					
				}
			});

			if(onCancelListener != null)
				dialog.setOnCancelListener(onCancelListener);
			
			// Remembered so that dismissDialog, or the next error dialog, can close it.
			this.dialog = dialog;
			dialog.show();
			
		}
		
		
		
	}
	
	/**
	 * Shows the loading gauge over the content, created on first use, with the given message.
	 */
	public final void showGaugeDialog(String message) {
		if (loadingGaugeAPI == null)
			loadingGaugeAPI = createGaugeDialogLayout();
		// Show runs before the message is set, so on the main thread the label view already exists
		// when setMessage uses it.
		loadingGaugeAPI.show(this);
		loadingGaugeAPI.setMessage(message);
	}

	/**
	 * Closes the error dialog shown last and hides the loading gauge.
	 */
	public final void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// The gauge is hidden only if it was ever created, so calling this before any gauge is
		// shown is harmless.
		if (loadingGaugeAPI != null)
			loadingGaugeAPI.hide(this);
	}

	public interface LoadingGaugeAPI {
		void setMessage(String message);

		void show(BaseActivity activity);

		void hide(BaseActivity activity);
	}

	/**
	 * Overridable factory for the gauge. The default inflates the gauge layout into the content
	 * frame on the first show, then only toggles its visibility after that.
	 */
	protected LoadingGaugeAPI createGaugeDialogLayout(){
		return new LoadingGaugeAPI(){
			private View loadingGauge;
			private TextView gaugeLabel;

			@Override
			public void setMessage(final String message) {
				// Calls from other threads are reposted to the main thread, because views may only
				// be changed there, after a show posted the same way.
				if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setMessage(message);
						}
					});
				} else {
					// A null or empty message hides the label rather than showing blank text.
					if (message != null && message.length() > 0) {
						gaugeLabel.setVisibility(View.VISIBLE);
						gaugeLabel.setText(message);
					} else
						gaugeLabel.setVisibility(View.GONE);
				}
			}

			@Override
			public void show(final BaseActivity activity) {
				if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							show(activity);
						}
					});
				} else {
					// Inflated and attached only once; later shows just make the existing view
					// visible again.
					if(loadingGauge == null) {
						loadingGauge = activity.getLayoutInflater().inflate(R.layout.layout__loading_gauge, null);
						gaugeLabel = (TextView) loadingGauge.findViewById(R.id.GaugeLabal);
						// The content frame is a FrameLayout, so the gauge is laid over the
						// screen's content.
						FrameLayout parentLayout = (FrameLayout) activity.findViewById(android.R.id.content);
						parentLayout.addView(loadingGauge);
					}
					loadingGauge.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void hide(final BaseActivity activity) {
				if(Thread.currentThread() != Looper.getMainLooper().getThread()){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hide(activity);
						}
					});
				}
				else {
					// The view stays attached and is only set to GONE, so the next show can reuse
					// it.
					loadingGauge.setVisibility(View.GONE);
				}
			}
		};

	}

}
