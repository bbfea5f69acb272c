/*
 * Runs the startup screen, which keeps retrying until the app is usable and then hands off to the
 * first real screen. initApplication is the single entry point. It needs a chosen environment,
 * then starts anonymous sign-in and server data loading, each tracked by an ActionState that moves
 * between Passive, Loading and Loaded. Async callbacks and dialog retries re-enter it through
 * reinitApp, which queues initApplicationAction on the UI handler, while connectivity probes run
 * on a background looper. Delayed UI runnables show a gauge, a slow-connection toast and a dialog,
 * and each checks the finish flag so nothing appears once hand-off has begun.
 */
package com.syvatro.mypermissions.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.syvatro.core.consts.Environments;
import com.syvatro.core.managers.threads.ThreadsManager;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.consts.ActionState;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsBaseActivity;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.notifications.NativeScanFeatureNotification;
import com.syvatro.mypermissions.managers.serverApi.AnonymousSigninResponseListener;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.ui.views.Gauge;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SplashScreenActivity extends MyPermissionsBaseActivity
{

	private static final int MinTimeOnSplash = 1000;

	private Gauge loadingGauge;
	/**
	 * Set when openFirstActivity starts the hand-off so the delayed gauge, toast and dialog
	 * runnables stay silent; it is reset to false if the android service is not found and startup
	 * repeats.
	 */
	private boolean finish;

	private long started;
	private Runnable initApplicationAction = new Runnable()
	{
		@Override
		public void run()
		{
			// A false result reposts this same runnable 500ms later, so the pass keeps polling
			// until sign-in and loading both report Loaded; reinitApp removes any such pending
			// copy before queuing its own.
			if ( ! SplashScreenActivity.this.initApplication() )
			{
				SplashScreenActivity.this.getUiHandler().postDelayed( this, 500 );
			}
		}
	};
	private Runnable showGaugeAction = new Runnable()
	{
		public void run()
		{
			// A start that reaches hand-off within the 4s delay never reveals the gauge.
			if ( !finish && loadingGauge.getVisibility() != View.VISIBLE )
			{
				loadingGauge.setVisibility( View.VISIBLE );
			}
		}
	};

	private Runnable cannotReachServerDialogAction = new Runnable()
	{
		@Override
		public void run()
		{
			if ( !finish )
			{
				// Posted from the sign-in failure callback only when the last probe did reach the
				// internet, meaning the server itself could not be reached.
				SplashScreenActivity.this.openErrorDialog_GenericAsync( initApplicationAction, null, R.string.ErrorDialog__CannotReachServerTitle, R.string.ErrorDialog__CannotReachServerBody,
						R.string.Text__GotIt );
			}
		}
	};
	private Runnable showSlowConnectionToastAction = new Runnable()
	{

		@Override
		public void run()
		{
			if ( !finish )
			{
				SplashScreenActivity.this.getMyApplication().toast( Toast.LENGTH_SHORT, R.string.GuageDialogText__Loading );
			}

		}
	};
	private Runnable showSlowConnectionDialogAction = new Runnable()
	{

		@Override
		public void run()
		{
			// Clearing the flag first lets the next initApplication pass re-arm both timers. The
			// dialog appears only if 60s pass without openFirstActivity or the no-internet dialog
			// removing the timers.
			slowConnectionTimersArmed = false;
			if ( !finish )
			{
				SplashScreenActivity.this.openErrorDialog_GenericAsync( initApplicationAction, null, R.string.ErrorDialog__SlowConnectivityTitle,
						R.string.ErrorDialog__SlowInternetConnection, R.string.Text__Retry );
			}

		}
	};

	private boolean	haveInternet;
	private boolean	slowConnectionTimersArmed;
	/**
	 * Each probe replaces this with a fresh socket, and onDestroy closes the latest one.
	 */
	Socket			liveCheckSocket	= null;

	Runnable connectivityCheck = new Runnable()
	{

		@Override
		public void run()
		{
			try
			{
				liveCheckSocket = new Socket();
				// Blocks the background thread for up to 3000ms. A completed TCP connect to port
				// 80 counts as internet, and any exception, such as a timeout or a failed lookup,
				// counts as none.
				liveCheckSocket.connect( new InetSocketAddress( "google.com", 80 ), 3000 );
				haveInternet = true;
			}
			catch ( Exception e )
			{
				logError( "Ignoring...", e );
				haveInternet = false;
			}
			finally
			{
				if ( liveCheckSocket != null )
				{
					try
					{
						liveCheckSocket.close();
					}
					catch ( IOException e )
					{
						logError( "Error", e );
					}
				}
			}
		}
	};



	/**
	 * Bound to the looper named Thread_Cache from ThreadsManager, so the blocking connect in
	 * connectivityCheck runs off the UI thread.
	 */
	private Handler bgHandler;

	/**
	 * volatile so that values written by the asynchronous callbacks are seen by the next
	 * initApplication pass on whatever thread runs it.
	 */
	protected volatile ActionState dataLoaded = ActionState.Passive;
	protected volatile ActionState anonymousSignIn = ActionState.Passive;


	public SplashScreenActivity()
	{
		super( "SPLASH_SCREEN" );
	}

	@Override
	protected void createView( Bundle savedInstanceState )
	{
		bgHandler = new Handler( getMyApplication().getManager( ThreadsManager.class ).getLopper( "Thread_Cache" ) );

		this.addToStack = false;
		removeAndPreventNativeScanNotification();

		// Set before super.createView runs, since that call comes after it.
		getIntent().putExtra( "LAYOUT_ID", R.layout.activity_splash_screen_layout );
		super.createView( savedInstanceState );

		loadingGauge = (Gauge) findViewById( R.id.gague1 );
		// Starts hidden; showGaugeAction reveals it only if the activity has not reached hand-off
		// 4s into a pass.
		loadingGauge.setVisibility( View.INVISIBLE );
	}

	protected void removeAndPreventNativeScanNotification()
	{
		getMyApplication().getManager( MyPreferencesManager.class ).newNativeScanNotificationShown();
		getMyApplication().getManager( MyNotificationManager.class ).getNotificationProcessor( NativeScanFeatureNotification.class ).disposeNotification( null );
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );
	}

	@Override
	public boolean initApplication()
	{
		// Returns false while no environment is chosen; the selection dialog's dismiss listener
		// then either finishes the activity or calls reinitApp.
		boolean done = setDefaultEnvironment();
		if ( done )
		{
			checkConnectivity();
			// Arms the slow-connection timers only when none are pending, so polling passes do not
			// restart the 20s toast and 60s dialog countdowns; once the timers were cleared or the
			// dialog fired, the next pass re-arms them without stacking duplicates.
			if ( !slowConnectionTimersArmed )
			{
				removeTimerActions();

				postSlowConnectionActions();
			}
			getUiHandler().postDelayed( showGaugeAction, 4000 );

			// both steps must run, and both must be complete
			done = anonymousSignIn();
			// &= still calls loadData when sign-in is not done, so both operations start in the
			// same pass; for example, sign-in Loaded with data still Loading gives true & false =
			// false.
			done &= loadData();

			if ( done )
			{
				openFirstActivity();
			}
		}

		return done;
	}

	private boolean checkConnectivity()
	{
		// Removing before posting keeps one probe queued. Because the probe runs 300ms later, the
		// returned haveInternet comes from an earlier probe and is false before any probe has
		// completed.
		bgHandler.removeCallbacks( connectivityCheck );
		bgHandler.postDelayed( connectivityCheck, 300 );

		return haveInternet;
	}


	protected boolean setDefaultEnvironment()
	{
		logDebug( "Setting work environment!" );

		Environments environment = getMyBL_Manager().getEnvironment();
		boolean ret = false;
		if ( environment == null )
		{
			showEnvironmentSelectionDialog();
		}
		else
		{
			ret = true;
		}
		return ret;
	}

	protected void showEnvironmentSelectionDialog()
	{
		openEnvironmentSelectionDialog( new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss( DialogInterface dialog )
			{
				// Dismissing without a choice leaves the environment null and closes the splash.
				if ( SplashScreenActivity.this.getMyBL_Manager().getEnvironment() == null )
				{
					SplashScreenActivity.this.finish();
				}
				else
				{
					SplashScreenActivity.this.reinitApp();
				}
			}
		} );
	}

	private boolean loadData()
	{
		boolean done = false;
		logDebug( "Load server data: " + dataLoaded );

		// Loaded returns true, Loading returns false without starting a second load, and Passive
		// (the initial state, or a reset after an error) starts a load.
		if ( dataLoaded == ActionState.Loaded )
		{
			done = true;
		}
		else if ( dataLoaded != ActionState.Loading )
		{
			dataLoaded = ActionState.Loading;
			getMyApplication().loadData( new SocialNetworksManager.SocialNetworkLoadingListener()
			{

				@Override
				public void onSocialNetworksLoadingCompleted()
				{
					SplashScreenActivity.this.dataLoaded = ActionState.Loaded;
					SplashScreenActivity.this.reinitApp();
				}

				@Override
				public void onErrorLoadingScripts( Exception e )
				{
					// Returning to Passive lets a later pass retry the load. The dialog is shown
					// only when the last probe found no internet; otherwise nothing is shown here.
					SplashScreenActivity.this.dataLoaded = ActionState.Passive;
					SplashScreenActivity.this.runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							if ( !SplashScreenActivity.this.haveInternet )
							{
								SplashScreenActivity.this.showNoInternetConnectivity();
							}
						}
					} );
				}
			} );
		}

		return done;
	}

	@Override
	protected boolean checkDelegations( Intent intent )
	{
		// Returns true without handling delegation here; openFirstActivity calls the base version
		// once startup is complete.
		return true;
	}

	protected boolean anonymousSignIn()
	{
		logDebug( "Anonymous Sign In: " + anonymousSignIn );

		boolean done = false;
		// A stored session id counts as signed in even if this activity never signed in, so a
		// returning user sends no sign-in request.
		if ( anonymousSignIn == ActionState.Loaded || preferencesManager.getSessionId() != null )
		{
			done = true;
		}
		else if ( anonymousSignIn == ActionState.Loading )
		{
			// sign in already in progress
		}
		else
		{
			anonymousSignIn = ActionState.Loading;
			getMyApplication().getManager( UserManager.class ).anonymousSignIn( new AnonymousSigninResponseListener()
			{

				@Override
				public void onOperationFailed( HttpManager.HttpRequest requestInfo, Exception e )
				{
					// On the no-internet path the state stays Loading until the retry action of
					// the no-internet dialog resets it. With internet, it goes back to Passive so
					// a later pass signs in again.
					if ( !SplashScreenActivity.this.haveInternet )
					{
						SplashScreenActivity.this.showNoInternetConnectivity();
					}
					else
					{
						SplashScreenActivity.this.getUiHandler().post( cannotReachServerDialogAction );
						anonymousSignIn = ActionState.Passive;
					}
				}

				@Override
				protected void processServerResponseOk( AnonymousSigninResponseListener.AnonymousBean response )
				{
					// The session id is stored before the state becomes Loaded, so later passes
					// accept either check.
					SplashScreenActivity.this.preferencesManager.setSessionId( response.getSessionID() );
					SplashScreenActivity.this.getMyApplication().getManager( UserManager.class ).getShareId( null );
					anonymousSignIn = ActionState.Loaded;
					getManager( GCM_Manager.class ).sendRegIdToServer();
					SplashScreenActivity.this.reinitApp();
				}
			} );
		}
		return done;
	}

	protected void showNoInternetConnectivity()
	{
		// Stops the slow-connection timers so their toast and dialog cannot appear over this
		// dialog. Retry resets both states so the next pass restarts sign-in and loading;
		// cancelling closes the splash.
		removeTimerActions();
		SplashScreenActivity.this.openErrorDialog_NoInternet( new Runnable()
		{
			@Override
			public void run()
			{
				SplashScreenActivity.this.dataLoaded = ActionState.Passive;
				SplashScreenActivity.this.anonymousSignIn = ActionState.Passive;
				SplashScreenActivity.this.reinitApp();
			}
		}, new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel( DialogInterface dialog )
					{
						SplashScreenActivity.this.finish();
					}
				} );
	}

	protected void postSlowConnectionActions()
	{

		// Both delays are measured from the pass that armed them: the toast comes at 20s and the
		// dialog at 60s.
		getUiHandler().postDelayed( showSlowConnectionToastAction, 20000 );
		getUiHandler().postDelayed( showSlowConnectionDialogAction, 60000 );
		slowConnectionTimersArmed = true;
	}

	protected void removeTimerActions()
	{
		getUiHandler().removeCallbacks( showSlowConnectionToastAction );
		getUiHandler().removeCallbacks( showSlowConnectionDialogAction );
		slowConnectionTimersArmed = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		started = System.currentTimeMillis();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the foreground dismisses any open dialog and ends the splash instead of keeping
		// it to resume.
		dismissDialog();
		finish();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			if ( liveCheckSocket != null )
			{
				liveCheckSocket.close();
			}
		}
		catch ( IOException e )
		{
			logError( "Error", e );
		}
		super.onDestroy();
	}


	private void openFirstActivity()
	{
		// finish is set first so the delayed runnables stay quiet during hand-off. If no service
		// named android exists yet, both states reset and startup repeats 2s later.
		finish = true;
		SocialService aService = servicesManager.getService( "android" );

		if ( aService == null )
		{
			finish = false;
			dataLoaded = ActionState.Passive;
			anonymousSignIn = ActionState.Passive;
			reinitApp();
		}
		else
		{
			if ( aService.hasScanned() )
			{
				getMyApplication().getManager( SocialAppsCache.class ).refreshCache();
			}

			// Make sure the user account type has been requested at least once
			getMyApplication().getManager( UserManager.class ).getUserAccountType();

			removeTimerActions();
			getUiHandler().removeCallbacks( showGaugeAction );
			// A DELEGATION_INTENT extra sends the intent to the base checkDelegations instead of a
			// screen. Otherwise a user who has never scanned gets the tutorial, and anyone else
			// gets the dashboard.
			Intent delegatingIntent = (Intent) getIntent().getParcelableExtra( "DELEGATION_INTENT" );
			if ( delegatingIntent != null )
			{
				super.checkDelegations( getIntent() );
			}
			else
			{
				if ( !aService.hasScanned() )
				{
					MyPermissionsApplication.openV3_TutorialScreen();
				}
				else
				{
					MyPermissionsApplication.openV3_DashboardScreen();
				}
			}
		}
	}

	protected void reinitApp()
	{
		// Dropping any queued pass before posting one 2000ms later means several callbacks
		// arriving close together produce a single pass.
		getUiHandler().removeCallbacks( initApplicationAction );
		getUiHandler().postDelayed( initApplicationAction, 2000 );
	}
}
