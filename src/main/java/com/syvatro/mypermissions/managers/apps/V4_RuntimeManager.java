/*
 * Application-wide manager holding UI-facing state: the service filter, app counts for the
 * protection score, the revoke guard and the multi-uninstall model. init resolves the storage
 * manager, registers the supported languages and starts the first protection count.
 * updateProtectionLevel reads the counts from storage on a background thread and pushes them to
 * OnProtectionChangedListener instances through one shared processor. revokeApps allows only one
 * revoke at a time. It either revokes a single Android app through ScriptManager, whose callbacks
 * clear the guard, or opens the multi-uninstall fragment, which stays active until
 * multiRevokeCompleted is called. The remaining methods open links, compose feedback emails on the
 * current activity and show an error dialog.
 */
package com.syvatro.mypermissions.managers.apps;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syvatro.core.R;
import com.syvatro.core.consts.AnimationType;
import com.syvatro.core.interfaces.CantOpenExternalActivityListener;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.FeedbackManager;
import com.syvatro.core.managers.LocaleManager;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.consts.MP4Certificate;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.interfaces.MP4_Threads;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.utils.TempLogger.TempLogger;
import com.syvatro.mypermissions.v4.dialog.DialogBuilder;
import com.syvatro.mypermissions.v4.dialog.V4_DialogsIds;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.multiUninstall.MultiUninstallDataModel;
import com.syvatro.mypermissions.v4.ui.multiUninstall.FragmentV4_MultiUninstall;
import com.syvatro.mypermissions.v4.ui.servicePicker.AccountLoginExpiredListener;
import com.syvatro.mypermissions.v4.ui.servicesFilter.FragmentV4_ServiceFilter;

public class V4_RuntimeManager extends BaseManager implements MP4_Threads, CantOpenExternalActivityListener
{
	private V4_StorageManager appsManager;
	private ServiceType filterBy;
	/**
	 * Volatile because the script callbacks and the UI thread both write this flag; the counts
	 * below are written on the background thread in updateProtectionLevel and read when events are
	 * dispatched.
	 */
	private volatile boolean revokeInProgress;
	private volatile int trustedApps;
	private volatile int allApps;
	private Processor<OnProtectionChangedListener> listenerProcessor;
	private int numberOfFreeDays = 90;
	private MultiUninstallDataModel multiUninstallModel;

	public V4_RuntimeManager()
	{
		// One processor is reused for every protection event and reads the fields at dispatch
		// time. For example, 10 apps with 4 trusted gives a level of 1 - 0.4 = 0.6.
		listenerProcessor = new Processor<OnProtectionChangedListener>()
		{
			@Override
			public void process(OnProtectionChangedListener listener)
			{
				listener.onProtectionScoreChanged(allApps, trustedApps, 1 - ((float) trustedApps / allApps));
			}
		};
	}

	public int getNumberOfFreeDays()
	{
		return numberOfFreeDays;
	}

	public void openBetaLink(Context context)
	{
		String betaLink = UtilsManager.AppStore.getStore().getBetaLink(getPackageName());
		this.getManager(UtilsManager.class).openExternalLinkInBrowser(context, betaLink);
	}

	public void openLink(Context context, String link)
	{
		this.getManager(UtilsManager.class).openExternalLinkInBrowser(context, link);
	}

	@Override
	public void cantOpenExternalActivity(String link)
	{
		// The dialog needs a live BaseActivity, so it is posted as an activity action rather than
		// shown directly from this callback.
		postActivityAction(new ActivityStackAction()
		{
			@Override
			public void execute(BaseActivity activity)
			{
				showNoActivitiesDialog(activity);
			}
		});
	}

	@Override
	protected void init()
	{
		appsManager = getManager(V4_StorageManager.class);
		getManager(LocaleManager.class).setSupportedLanguages
				                               (
						                               LocaleManager.LanguageLocale.English,
						                               LocaleManager.LanguageLocale.German,
						                               LocaleManager.LanguageLocale.Japanese,
						                               LocaleManager.LanguageLocale.French,
						                               LocaleManager.LanguageLocale.Italian,
						                               LocaleManager.LanguageLocale.Portuguese,
						                               LocaleManager.LanguageLocale.Spanish,
						                               LocaleManager.LanguageLocale.Russian
				                               );
		// Must run after appsManager is assigned, because the background task reads it.
		updateProtectionLevel();
	}

	public void setFilterBy(ServiceType service)
	{
		filterBy = service;
		// The count refresh runs in the background, so filter listeners may be notified before the
		// new protection counts arrive.
		updateProtectionLevel();
		dispatchEvent(FragmentV4_ServiceFilter.OnFilterChangesListener.class, new Processor<FragmentV4_ServiceFilter.OnFilterChangesListener>()
		{
			@Override
			public void process(FragmentV4_ServiceFilter.OnFilterChangesListener listener)
			{
				listener.onFilterChanged();
			}
		});
	}

	public ServiceType getFilterService()
	{
		return filterBy;
	}

	public final void updateProtectionLevel()
	{
		postOnBackground(new Runnable()
		{
			@Override
			public void run()
			{
				// A null filter means the counts cover every service the current app type
				// supports.
				ServiceType[] services = filterBy == null ? ApplicationType.getType().getSupportedServices() : new ServiceType[]{filterBy};
				Cursor c = appsManager.getProtectionCursor(services);
				// The protection cursor is read as a single row, with the total app count in
				// column 0 and the trusted count in column 1.
				c.moveToFirst();
				allApps = c.getInt(0);
				trustedApps = c.getInt(1);
				c.close();
				dispatchEvent(OnProtectionChangedListener.class, true, listenerProcessor);
			}
		});
	}

	public boolean isRevokeInProgress()
	{
		return revokeInProgress;
	}

	public void revokeApps(final DB_App... apps)
	{
		// setRevokeInProgress returns true when another revoke already holds the guard. Otherwise
		// it claims the guard and returns false.
		if (setRevokeInProgress())
		{
			logInfo("revoke is already in progress");
			sendCrashlyticsLog("revoke is already in progress");
			return;
		}

		// The timestamp and revoke counter are updated before the path is chosen, so every
		// accepted request counts, whether it ends in a single revoke or in the multi-uninstall
		// screen.
		getManager(V4_PreferencesManager.class).lastUninstallTriggered.set(System.currentTimeMillis());
		Tools.MUST_NEVER_HAPPEN(apps.length,0,"Must supply apps to revoke!!");
		int cur = getManager(V4_PreferencesManager.class).revokeCounts.get();
		getManager(V4_PreferencesManager.class).revokeCounts.set(++cur);

		// Only a single Android app goes through the script path. Any other count or service opens
		// the multi-uninstall fragment, and the guard stays set until multiRevokeCompleted
		// releases it.
		if (apps.length == 1 && apps[0].getService() == ServiceType.Android)
			revokeSingleAndroidApp(apps);
		else
			postActivityAction(new ActivityStackAction()
			{
				@Override
				public void execute(BaseActivity activity)
				{
					multiUninstallModel = new MultiUninstallDataModel(apps);
					FragmentV4_MultiUninstall f = new FragmentV4_MultiUninstall();
					activity.getFragmentController().addFragment(f, R.id.DialogFrame, true, AnimationType.FADE);
				}
			});
	}

	private boolean setRevokeInProgress()
	{
		// The check and the set happen under one lock on the class object, so two concurrent
		// callers cannot both see false and both start a revoke.
		synchronized (V4_RuntimeManager.class)
		{
			if (revokeInProgress)
				return true;

			revokeInProgress = true;
			return false;
		}
	}

	/**
	 * Only apps[0] is handed to ScriptManager; this method is reached only when exactly one app
	 * was supplied.
	 */
	private void revokeSingleAndroidApp(final DB_App[] apps)
	{

		getManager(ScriptManager.class).revokeApp(new BridgeListenerImpl()
		{

			@Override
			public void onLoginRequested(ScriptManager.LoginParams loginParams)
			{
				super.onLoginRequested(loginParams);
				final DB_Account account = getManager(V4_StorageManager.class).getAccount(loginParams);

				dispatchEvent(AccountLoginExpiredListener.class, new Processor<AccountLoginExpiredListener>()
				{
					@Override
					public void process(AccountLoginExpiredListener listener)
					{
						// The guard is reset inside the processor, so it is cleared as listeners
						// are notified of the expired login, letting the user retry after logging
						// in.
						revokeInProgress = false;
						listener.onAccountLoginExpired(account);
					}
				});
			}

			@Override
			public void onRevokeCompleted()
			{
				super.onRevokeCompleted();
				// On this path apps.length is always 1, because only single-app revokes reach this
				// listener.
				sendView("/v4/PM/Revoke/Completed/%s", "" + apps.length);
				revokeInProgress = false;
			}

			@Override
			public void onAppRevokeCompleted(DB_App app)
			{
				super.onAppRevokeCompleted(app);
				dispatchAppRevokeResult(app, true);
			}

			// Shared by the success and failure callbacks. Each dispatch releases the guard, logs
			// a view, and forwards the app to the listener. Failures are always reported with the
			// fixed reason "User Cancelled".
			private void dispatchAppRevokeResult(final DB_App app, final boolean success)
			{
				dispatchEvent(ScriptManager.AppsRevokeListener.class, true, new Processor<ScriptManager.AppsRevokeListener>()
				{
					@Override
					public void process(ScriptManager.AppsRevokeListener listener)
					{
						revokeInProgress = false;

						if (success)
						{
							sendView("/v4/PM/Revoke/Success/%s", app.getRiskLevel().name());
							listener.onAppRevokeCompleted(app);
						}
						else
						{
							sendView("/v4/PM/Revoke/Cancelled");
							listener.onAppRevokeFailed(app, "User Cancelled");
						}
					}
				});
			}

			@Override
			public void onAppRevokeFailed(DB_App app, String errorCode)
			{
				// The script's errorCode is not passed on; listeners receive the reason chosen in
				// dispatchAppRevokeResult.
				dispatchAppRevokeResult(app, false);
			}
		}, apps[0]);
	}

	/**
	 * Closes a multi-app revoke: releases the guard that revokeApps set, and drops the model,
	 * which also makes isMultiRevokeInProgress return false.
	 */
	public void multiRevokeCompleted()
	{
		revokeInProgress = false;
		multiUninstallModel = null;
	}

	public MultiUninstallDataModel getMultiUninstallModel()
	{
		return multiUninstallModel;
	}

	public boolean isMultiRevokeInProgress()
	{
		// Tracks the model rather than revokeInProgress. It is true from when the fragment action
		// runs until multiRevokeCompleted, and false during a single-app revoke.
		return multiUninstallModel != null;
	}

	public void setNotificationPolicy(NotificationPolicy policy)
	{
		getManager(V4_PreferencesManager.class).notificationsPolicy.set(policy);
		// After the new policy is stored, an online scan is rescheduled.
		getManager(ScriptManager.class).scheduleOnlineScan();
	}

	public void sendFeedback(final Uri... attachments)
	{
		postActivityAction( new ActivityStackAction()
		{
			@Override
			public void execute(BaseActivity activity)
			{
				FeedbackManager fm = getManager(FeedbackManager.class);
				String info = fm.getInfoText();
				fm.sendEmail(activity, ApplicationType.getType().feedbackEmail, info, getString(R.string.V4_Feedback_Subject), getString(R.string.V4_Feedback_ChooserTitle),attachments);
			}
		});
	}

	public void contactCustomerSupport(final String applicationProductName, final String extraData, final Uri... attachments)
	{
		postActivityAction( new ActivityStackAction()
		{
			@Override
			public void execute(BaseActivity activity)
			{
				FeedbackManager fm = getManager(FeedbackManager.class);
				// The caller's extraData comes first, followed on a new line by the standard info
				// block for the given product name.
				String info = extraData + "\n" + getInfoText(applicationProductName);
				fm.sendEmail(activity, ApplicationType.getType().feedbackEmail, info, getString(R.string.V4_Feedback_Subject), getString(R.string.V4_Feedback_ChooserTitle),attachments);
			}
		});
	}

	public static boolean isNotProduction()
	{
		// Any certificate other than Production, including a null one, counts as not production.
		return MiniCyBuilder.getInstance().getCertificate() != MP4Certificate.Production;
	}

	public boolean hasAndroidScanned()
	{
		// When the app type has no Android service, this reports true, so a scan that can never
		// happen is not treated as pending.
		if(!ApplicationType.getType().isServiceSupported(ServiceType.Android))
			return true;
		DB_AccountQueryBuilder builder = new DB_AccountQueryBuilder().setServices(ServiceType.Android);
		DB_Account[] accounts = getManager(V4_StorageManager.class).getAccounts(builder);
		// Only the first Android account is checked; with no account the result is false.
		boolean hasScanned = accounts.length != 0 && accounts[0].hasScanned();
		sendCrashlyticsLog("hasAndroidScanned:%s", hasScanned);
		return hasScanned;
	}

	public void showNoActivitiesDialog(BaseActivity activity)
	{
		DialogBuilder b = new DialogBuilder(V4_DialogsIds.NoActivitiesDialog.name());
		b.setTitleId(R.string.V4_ErrorDialog_GeneralErrorTitle);
		b.setBodyId(R.string.V4_ErrorDialog_NoActivities);
		b.setButtonOkId(R.string.V4_Text__OK);
		b.setDialogType(V4_DialogsIds.NoActivitiesDialog);
		b.show(activity.getFragmentController(), R.id.DialogFrame);
	}

	/**
	 * Builds an email to a fixed testing address, made of the standard info text, a separator line
	 * and the TempLogger contents. Its subject is the feedback subject with a testing suffix.
	 */
	public void sendEmailLogToLena()
	{
		postActivityAction( new ActivityStackAction()
		{
			@Override
			public void execute(BaseActivity activity)
			{
				FeedbackManager fm = getManager(FeedbackManager.class);
				fm.sendEmail(activity, "qa.tester@mail.example",
						fm.getInfoText() +
						"\n\n---------------------------------------" +
						TempLogger.getData(),
						getString(R.string.V4_Feedback_Subject)+"-Testing Branch Links",
						getString(R.string.V4_Feedback_ChooserTitle));
			}
		});
	}

	public void setFirstInstallationTimeIfNeeded()
	{
		V4_PreferencesManager p = getManager(V4_PreferencesManager.class);
		// A stored value of 0 means the time was never recorded. Once it is set, later calls leave
		// it unchanged.
		if(p.installTimestamp.get() == 0)
			p.installTimestamp.set(System.currentTimeMillis());
	}

	public String getInfoText(String applicationProductName)
	{
		// The info text combines the product name, the stored script version and a fixed build
		// label.
		String version = getManager(V4_PreferencesManager.class).currentScriptVersion.get();
		return getManager(FeedbackManager.class).getInfoText(applicationProductName, version, "2017-01");
	}

	public interface OnProtectionChangedListener
	{
		/**
		 * protectionLevel is computed as 1 - trustedApps / allApps by the shared processor, from
		 * the counts passed in the same call.
		 */
		void onProtectionScoreChanged(int allApps, int trustedApps, float protectionLevel);
	}
}
