/*
 * Builds the debug side menu and the developer dialogs it opens. getDebugMenuGroup returns menu
 * groups that share one listener. That listener switches on the selected node id and either calls
 * the dialog builders here (environment, URL routing, notifications, sample dialogs, file upload)
 * or acts on storage, preferences and partner state directly. Several pickers go through
 * buildSubMenuDialog, which lists values with a renderer class and hands the tapped value to a
 * Processor. Sample data comes from getRandomApps and getRandomAccount, which deliver their picks
 * through a callback once a cursor model reports data, so callers put their work inside that
 * callback.
 */
package com.syvatro.mypermissions.ui.v0;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatro.core.R;
import com.syvatro.core.consts.AnimationType;
import com.syvatro.core.consts.Environments;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.FeedbackManager;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.managers.storage.CursorDataModel;
import com.syvatro.core.managers.storage.IDataModelListener;
import com.syvatro.core.menu.BaseMenuNode;
import com.syvatro.core.menu.MenuGroup;
import com.syvatro.core.menu.MenuNode;
import com.syvatro.core.menu.MenuSection;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.core.ui.MiniCyImpl;
import com.syvatro.core.utils.DynamicStringResolver;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Queue;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.consts.MP4Certificate;
import com.syvatro.mypermissions.consts.RiskLevel;
import com.syvatro.mypermissions.core.MyPermissionsApplicationHelper;
import com.syvatro.mypermissions.interfaces.MP4_Threads;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.dialogManager.V4_DialogsManager;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.managers.httpManager.HttpResponseListener;
import com.syvatro.mypermissions.managers.partner.debug.DebugPartnerManager;
import com.syvatro.mypermissions.managers.partner.interfaces.Partner;
import com.syvatro.mypermissions.managers.partner.interfaces.PartnerStatusListener;
import com.syvatro.mypermissions.managers.revokeTextManager.RevokeTextManagerImpl;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.tasksManager.AndroidBaseScanTask;
import com.syvatro.mypermissions.managers.tasksManager.OnlineBaseScanTask;
import com.syvatro.mypermissions.utils.LockCounter;
import com.syvatro.mypermissions.v4.dialog.DialogBuilder;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_General;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_PrivacyRiskFactor;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_Rate;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_RiskFactorConceptExplained;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_UserActionsExplained;
import com.syvatro.mypermissions.v4.dialog.V4_Dialogs;
import com.syvatro.mypermissions.v4.dialog.V4_DialogsIds;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AppQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Icon;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.HandlerV4_UpgradeMandatory;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.ui._hackathonAppAnalyzer.FragmentV1_AppsAnalyzer;
import com.syvatro.mypermissions.v4.ui.scanDevice.FragmentV4_ScanDeviceAnim;
import com.syvatro.mypermissions.v4.ui.sideMenu.ConstantsV4_MenuItems;
import com.syvatro.mypermissions.v4.ui.upgrade.HandlerV4_UpgradeFromMp3;

import io.branch.referral.Branch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Implements ConstantsV4_MenuItems so the switch cases and MenuNode ids can use those constants
 * without a prefix. Every member declared here is static, so the class is used without an
 * instance.
 */
public class DebugUtils implements ConstantsV4_MenuItems,MP4_Threads
{
	/**
	 * Log tag used by clearAppCache.
	 */
	private static final String TAG = DebugUtils.class.getSimpleName();
    /**
     * Name of the folder under the external cache directory that archiveLogFiles deletes and
     * recreates on every call.
     */
    public static final String ArchiveOutputFolder = "debug-output";
	/**
	 * Shows a list dialog with one row per item, each row drawn by an instance of rendererType,
	 * and passes the tapped item to processor. Tapping a list row closes the dialog; there is no
	 * OK button. Items go into the adapter in array order, so the click position maps straight
	 * back to items[which].
	 */
	public static <Type> void buildSubMenuDialog(final BaseActivity activity,
	                                              String title,
	                                              final Processor<Type> processor,
	                                              final Class<? extends GenericRecylerAdapter.ItemRenderer<Type>> rendererType,
	                                              final Type... items)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(title);

		// The -1 layout id is never inflated because getView is overridden and builds every row
		// itself.
		ArrayAdapter<Type> adapter = new ArrayAdapter<Type>(activity, -1) {
			@Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View ret;
                GenericRecylerAdapter.ItemRenderer<Type> renderer;
                // First use of a row: the renderer is created reflectively from its class and
                // builds its own view tree under parent.
                if(convertView==null)
                {
                    renderer = Tools.createNewInstance(rendererType);
                    renderer._createView(parent, LayoutInflater.from(activity));
                    ret =renderer.getRootView() ;
                }
                else
                {
                    // Recycled row: the renderer is read back from the view's tag, so this path
                    // needs the root view's tag to hold its renderer.
                    ret = convertView;
                    renderer = (GenericRecylerAdapter.ItemRenderer<Type>) ret.getTag();
                }

                // get the object that will appear in the render
                Type node = getItem( position );

                // configure the node with new object - without creating any new objects
                renderer.setItem( node );
                renderer.render();
                return ret;
            }
        };
		for (Type item : items)
		{
			adapter.add( item );
		}

		builder.setAdapter( adapter, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				// which is the row position; it indexes the original varargs array rather than the
				// adapter, but both hold the same items in the same order.
				processor.process( items[which] );
			}
		} );

		builder.show();
	}

	/**
	 * Asks for one line of text, prefilled with initialText. OK passes the current text to
	 * processor and closes the dialog. Cancel only closes it, so processor never runs on cancel.
	 */
	public static void buildTextInputDialog(final BaseActivity activity, String title, final Processor<String> processor, String initialText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(title);

		final EditText et = new EditText( activity );
		et.setBackgroundColor( activity.getColor( R.color.V4_GrayLighter ) );
		et.setText( initialText );
		builder.setView( et );

		builder.setPositiveButton( R.string.V4_Text__OK, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				processor.process( et.getText().toString() );
				dialog.dismiss();
			}
		} );


		builder.setNegativeButton( R.string.V4_Text__CANCEL, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		} );

		AlertDialog dialog = builder.show();

		// Must follow show(): AlertDialog creates its buttons only when the dialog is built, and
		// getButton returns null before that.
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setTextColor( activity.getColor( R.color.black ) );
		dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).setTextColor( activity.getColor( R.color.black ) );
	}

	/**
	 * Edits four debug routing preferences (source URL, replacement URL, source port, replacement
	 * port) in a form prefilled with their stored values. OK writes all four fields back,
	 * unchanged ones included, and then calls DataLoader.loadData. Cancel discards the edits.
	 */
	public static void buildPortRoutingDialog(final BaseActivity activity, String title)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(title);

		final View routingView = activity.getLayoutInflater().inflate( R.layout.v4_debug_port_routing, null );

		builder.setView( routingView );

		final V4_PreferencesManager
				preferencesManager =
				activity.getManager( V4_PreferencesManager.class );

		// The stored values are loaded into the fields, so pressing OK without editing writes the
		// same values back.
		String urlFrom = preferencesManager.debugUrlRouteFrom.get();
		String urlTo = preferencesManager.debugUrlRouteTo.get();
		String portFrom = preferencesManager.debugPortRouteFrom.get();
		String portTo = preferencesManager.debugPortRouteTo.get();

		((EditText) routingView.findViewById( R.id.etOrigUrl )).setText( urlFrom );
		((EditText) routingView.findViewById( R.id.etReplacementUrl )).setText( urlTo );
		((EditText) routingView.findViewById( R.id.etOrigPort )).setText( portFrom );
		((EditText) routingView.findViewById( R.id.etReplacementPort )).setText( portTo );

		builder.setPositiveButton( R.string.V4_Text__OK, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				// Fields are looked up by id again inside the click handler, so the values saved
				// are whatever is in the fields when OK is pressed.
				preferencesManager.debugUrlRouteFrom.set( ((EditText) routingView.findViewById( R.id.etOrigUrl )).getText()
				                                                                                                .toString() );
				preferencesManager.debugUrlRouteTo
						.set( ((EditText) routingView.findViewById( R.id.etReplacementUrl )).getText()
						                                                                .toString() );
				preferencesManager.debugPortRouteFrom
						.set( ((EditText) routingView.findViewById( R.id.etOrigPort )).getText()
						                                                                .toString() );
				preferencesManager.debugPortRouteTo
						.set( ((EditText) routingView.findViewById( R.id.etReplacementPort )).getText()
						                                                                .toString() );
				// loadData is called only after all four preferences have been set.
				activity.getManager( DataLoader.class ).loadData();
				dialog.dismiss();
			}
		} );

		builder.setNegativeButton( R.string.V4_Text__CANCEL, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		} );

		AlertDialog dialog = builder.show();

		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setTextColor( activity.getColor( R.color.black ) );
		dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).setTextColor( activity.getColor( R.color.black ) );
	}

	/**
	 * Same form pattern as buildPortRoutingDialog, but bound to a caller-chosen pair of string
	 * preferences. This lets the three numbered URL-substitution menu entries share one dialog.
	 */
	public static void buildReplaceInUrlDialog(final BaseActivity activity, String title,
	                                           final PreferencesManager.StringPreference urlFromPref,
	                                           final PreferencesManager.StringPreference urlToPref)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(title);

		final View routingView = activity.getLayoutInflater().inflate( R.layout.v4_debug_url_substitute, null );

		builder.setView( routingView );

		final V4_PreferencesManager
				preferencesManager =
				activity.getManager( V4_PreferencesManager.class );

		String urlFrom = urlFromPref.get();
		String urlTo = urlToPref.get();

		((EditText) routingView.findViewById( R.id.etOrigUrl )).setText( urlFrom );
		((EditText) routingView.findViewById( R.id.etReplacementUrl )).setText( urlTo );

		builder.setPositiveButton( R.string.V4_Text__OK, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				// OK stores both fields into the passed preferences and then calls loadData, so
				// each numbered entry changes only its own pair.
				urlFromPref.set( ((EditText) routingView.findViewById( R.id.etOrigUrl )).getText()
				                                                                        .toString() );
				urlToPref.set( ((EditText) routingView.findViewById( R.id.etReplacementUrl )).getText()
				                                                                            .toString() );
				activity.getManager( DataLoader.class ).loadData();
				dialog.dismiss();
			}
		} );

		builder.setNegativeButton( R.string.V4_Text__CANCEL, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		} );

		AlertDialog dialog = builder.show();

		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setTextColor( activity.getColor( R.color.black ) );
		dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).setTextColor( activity.getColor( R.color.black ) );
	}

	/**
	 * Lists every Environments value. Picking any value other than Custom stores it and reloads
	 * data at once.
	 */
	public static void buildEnvironmentDialog(final BaseActivity activity)
	{
		Environments[] environments = Environments.values();
		buildSubMenuDialog( activity, "Select Environment:", new Processor<Environments>()
		{
			@Override
			public void process(final Environments env)
			{

				final V4_PreferencesManager preferencesManager = activity.getManager( V4_PreferencesManager.class );
				// Custom first asks for a base URL, prefilled with the stored custom URL. The
				// environment is switched only in the OK callback, so cancelling the text dialog
				// leaves the previous environment in place.
				if (env == Environments.Custom)
				{
					Processor<String> customUrlProcessor = new Processor<String>()
					{
						@Override
						public void process(String s)
						{
							// Both the environment and the custom URL are stored before loadData
							// is called, then a toast echoes the URL.
							preferencesManager.currentEnvironment.set( env );
							preferencesManager.customDebugEnvironment.set( s );
							activity.getManager( DataLoader.class ).loadData();
							Toast.makeText( activity, "custom environment: " + s, Toast.LENGTH_LONG ).show();
						}
					};
					buildTextInputDialog( activity, "Enter base URL:", customUrlProcessor, preferencesManager.customDebugEnvironment.get());
				}
				else
				{
					preferencesManager.currentEnvironment.set( env );
					activity.getManager( DataLoader.class ).loadData();
				}
			}
		}, RendererV0_Environment.class, environments );


	}

	/**
	 * Lists every V4_DebugNotifications value and raises the matching notification. The upgrade
	 * cases set upgrade state and clear the handler's stored id before notifying. The app-based
	 * cases pick random apps, change them (clearing or adding alternatives, adding new
	 * permissions, adding triggers) and notify from inside the callback.
	 */
	public static void buildNotificationDialog(final BaseActivity activity)
	{
		Processor<V4_DebugNotifications> processor = new Processor<V4_DebugNotifications>()
		{
			@Override
			public void process(V4_DebugNotifications notifications)
			{
				final V4_StorageManager storageManager = activity.getManager( V4_StorageManager.class );
				final V4_NotificationManager
						notificationManager =
						activity.getManager( V4_NotificationManager.class );

				switch (notifications)
				{

					case UpgradeFromMp3:
						// Order for both upgrade cases: mark the upgrade in UpgradeManager, clear
						// the handler's notification id, then post the notification.
						activity.getManager(UpgradeManager.class).setUpgradeFromMp3();
                        notificationManager.getNotificationHandler(HandlerV4_UpgradeFromMp3.class).DEBUG_clearNotificationId();
                        notificationManager.notifyUpgradeFromMp3();
						break;
					case UpgradeMandatory:
						activity.getManager(UpgradeManager.class).setUpgradeIsMandatory();
                        notificationManager.getNotificationHandler(HandlerV4_UpgradeMandatory.class).DEBUG_clearNotificationId();
                        notificationManager.notifyUpgradeMandatory();
						break;
					// The new-app cases empty each picked app's alternatives before notifying.
					// These callbacks run where getRandomApps posts them, through the storage
					// manager's postOnBackground.
					case NewApp1:
						getRandomApps( activity, 1, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								apps[0].setAlternativeApps( new DB_App.AlternativeApp[0] );
								notificationManager.notifyNewApps( apps );
							}
						} );
						break;
					case NewApp2:
						getRandomApps( activity, 2, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								apps[0].setAlternativeApps( new DB_App.AlternativeApp[0] );
								apps[1].setAlternativeApps( new DB_App.AlternativeApp[0] );
								notificationManager.notifyNewApps( apps );
							}
						} );
						break;
					case NewApp4:
						getRandomApps( activity, 4, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								apps[0].setAlternativeApps( new DB_App.AlternativeApp[0] );
								apps[1].setAlternativeApps( new DB_App.AlternativeApp[0] );
								apps[2].setAlternativeApps( new DB_App.AlternativeApp[0] );
								apps[3].setAlternativeApps( new DB_App.AlternativeApp[0] );
								notificationManager.notifyNewApps( apps );
							}
						} );
						break;
					// addNewPermissionsToApp gives each app up to two new permissions and queues a
					// save for it. The single-app case passes only apps[0] to the notification;
					// the two- and four-app cases pass the whole array.
					case NewPermissions1:
						getRandomApps( activity, 1, new OnRandomAppsSelectedListener()
						{

							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								addNewPermissionsToApp( apps );
								activity.getManager( V4_NotificationManager.class ).notifyNewPermissionRequest( apps[0] );
							}
						} );
						break;
					case NewPermissions2:
						getRandomApps( activity, 2, new OnRandomAppsSelectedListener()
						{

							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								addNewPermissionsToApp( apps );
								activity.getManager( V4_NotificationManager.class ).notifyNewPermissionRequest( apps );
							}
						} );
						break;
					case NewPermissions4:
						getRandomApps( activity, 4, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								addNewPermissionsToApp( apps );
								activity.getManager( V4_NotificationManager.class ).notifyNewPermissionRequest( apps );
							}
						} );
						break;
					// One app whose only alternative is copied from the app itself.
					case NewAppWithAlternatives:
						getRandomApps( activity, 1, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(final DB_App... apps)
							{
								apps[0].setAlternativeApps(new DB_App.AlternativeApp[]{new DebugAlternative(apps[0])});
								notificationManager.notifyAppsWithAlternatives(apps);
							}

						} );
						break;
					// Each of the three apps gets six alternatives: the three picked apps twice
					// over, the app itself included.
					case WithAltPluralApps:
						getRandomApps( activity, 3, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(final DB_App... apps)
							{
								apps[0].setAlternativeApps(new DB_App.AlternativeApp[]{
										new DebugAlternative(apps[0]),
										new DebugAlternative(apps[1]),
										new DebugAlternative(apps[2]),
										new DebugAlternative(apps[0]),
										new DebugAlternative(apps[1]),
										new DebugAlternative(apps[2])
								});

								apps[1].setAlternativeApps(new DB_App.AlternativeApp[]{
										new DebugAlternative(apps[0]),
										new DebugAlternative(apps[1]),
										new DebugAlternative(apps[2]),
										new DebugAlternative(apps[0]),
										new DebugAlternative(apps[1]),
										new DebugAlternative(apps[2])
								});

								apps[2].setAlternativeApps(new DB_App.AlternativeApp[]{
										new DebugAlternative(apps[0]),
										new DebugAlternative(apps[1]),
										new DebugAlternative(apps[2]),
										new DebugAlternative(apps[0]),
										new DebugAlternative(apps[1]),
										new DebugAlternative(apps[2])
								});
								notificationManager.notifyAppsWithAlternatives(apps);
							}

						} );
						break;
					// Both single-app uninstall cases share unsafeSingleApp and differ only in the
					// notify delay: 1000 ms versus 5000 ms.
					case UnsafeSingleApp:
						unsafeSingleApp( activity, storageManager, notificationManager, 1000 );
						break;
					case UnsafeSingleAppWithDelay:
						unsafeSingleApp( activity, storageManager, notificationManager, 5000 );
						break;
					// Pairs the four picks: apps[1] is marked as triggered by apps[0], and apps[3]
					// by apps[2]. Each pair becomes one uninstall model, so the notification gets
					// two models.
					case UnsafePluralApp:
						getRandomApps( activity, 4, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(final DB_App... apps)
							{
								apps[1].addAlternativeTrigger( apps[0].getAppId() );
								apps[3].addAlternativeTrigger( apps[2].getAppId() );

								final V4_NotificationManager.UninstallUnsafeAppModel
										app1 =
										new V4_NotificationManager.UninstallUnsafeAppModel( apps[1],
										                                                    apps[0] );
								final V4_NotificationManager.UninstallUnsafeAppModel
										app2 =
										new V4_NotificationManager.UninstallUnsafeAppModel( apps[3],
										                                                    apps[2] );

								// Both triggered apps are saved on the storage background handler.
								// The notification is posted to the UI handler 1000 ms later; that
								// delay is the only ordering between the save and the notify.
								storageManager.debug_getBackgroundHandler()
								              .post( new Runnable()
								              {
									              @Override public void run()
									              {
										              storageManager.insertOrUpdateApps( apps[1] );
										              storageManager.insertOrUpdateApps( apps[3] );
									              }
								              } );

								activity.getUiHandler().postDelayed( new Runnable()
								{
									@Override
									public void run()
									{
										notificationManager.notifyUninstallUnsafeApp(app1, app2);
									}
								}, 1000 );
							}
						} );
						break;
					// getRandomAccount draws from all stored accounts, so accounts[0] is one
					// account chosen at random.
					case LoginExpired:
						getRandomAccount( activity, 1, new Processor<DB_Account[]>()
						{
							@Override
							public void process(DB_Account[] accounts)
							{
								activity.getManager( V4_NotificationManager.class ).notifyLoginExpired( accounts[0] );
							}
						} );
						break;
					case LiveProtection:
						activity.getManager( V4_NotificationManager.class ).notifyLiveProtectionEnabled();
						break;
                    case ShowNotificationsIfNeeded:
                        activity.getManager( V4_NotificationManager.class ).postNotificationsIfNeeded();
                        break;
                }
			}

			// Copies icon URL, name, store rating and id from an existing app into an alternative
			// entry, so the notifications can show picked apps as alternatives.
			class DebugAlternative extends DB_App.AlternativeApp{

				public DebugAlternative(DB_App app){
					this.iconUrl=app.getIcon().getIconUrl();
					this.name = app.getName();
					this.rating = app.getStoreRating();
					this.appId = app.getAppId();
				}

			}

		};

		// V4_DebugNotifications.values() supplies both the rows and the array indexed on tap.
		buildSubMenuDialog( activity, "Show notification:", processor, RendererV0_Notification.class, V4_DebugNotifications.values() );
	}

	/**
	 * Picks two random apps and marks apps[1] as triggered by apps[0]. It saves apps[1] on the
	 * storage background handler, then posts the uninstall notification to the UI handler after i
	 * milliseconds. The two random draws are independent, so both can be the same app.
	 */
	private static void unsafeSingleApp(final BaseActivity activity, final V4_StorageManager storageManager, final V4_NotificationManager notificationManager, final long i) {
		getRandomApps( activity, 2, new OnRandomAppsSelectedListener() {
			@Override
			public void onRandomAppSelected(final DB_App... apps) {
				apps[1].addAlternativeTrigger( apps[0].getAppId() );

				final V4_NotificationManager.UninstallUnsafeAppModel app1 = new V4_NotificationManager.UninstallUnsafeAppModel( apps[1], apps[0] );

				storageManager.debug_getBackgroundHandler().post( new Runnable() {
          @Override public void run() {
              storageManager.insertOrUpdateApps( apps[1] );
          }
      } );

				activity.getUiHandler().postDelayed( new Runnable() {
					@Override
					public void run() {
						notificationManager.notifyUninstallUnsafeApp(app1);
					}
				}, i );
			}
		} );
	}

	/**
	 * For each app, takes the first entry of its "post" permission array and the first of its
	 * "info" array, when present and non-empty, as its new permissions. It stamps them with the
	 * current time and queues a save on the storage background handler. An app with neither array
	 * gets an empty new-permissions array; one with both gets two entries.
	 */
	private static void addNewPermissionsToApp(DB_App[] apps)
	{
		List<String> newPermissions = new ArrayList<>(  );
		for (final DB_App app : apps)
		{
			// One list is reused for every app, so it is cleared at the start of each pass before
			// new entries are added.
			newPermissions.clear();
			String[] po = app.getPermissions().get( "post" );
			String[] pi = app.getPermissions().get( "info" );
			if (po!=null && po.length > 0)
			{
				newPermissions.add( po[0] );
			}

			if (pi!=null && pi.length > 0)
			{
				newPermissions.add( pi[0] );
			}
			app.setNewPermissions( Tools.toArray( newPermissions, String.class ) );
			app.setNewPermissionsTimestamp( System.currentTimeMillis() );

			// The storage manager comes from the MiniCyBuilder singleton because this method has
			// no activity to ask.
			final V4_StorageManager
					storageManager =
					MiniCyBuilder.getInstance().getManager( V4_StorageManager.class );
			storageManager.debug_getBackgroundHandler().post( new Runnable()
			{
				@Override public void run()
				{
					storageManager.insertOrUpdateApps( app );
				}
			} );
		}

	}

	/**
	 * Lists every V4_Dialogs value and opens a sample of it. Cases that build a BaseDialogFragment
	 * break out of the switch to the shared showDialog call. Cases that show their own UI, or that
	 * wait for random apps, return early instead.
	 */
	public static void buildPossibleDialogsDialog(final BaseActivity activity)
	{
		Processor<V4_Dialogs> processor = new Processor<V4_Dialogs>()
		{

			// One listener per opened picker; on the first dialog button click it reports, it
			// removes itself from the activity.
			private BaseDialogFragment.OnDialogButtonClickListener clickListener = new BaseDialogFragment.OnDialogButtonClickListener()
			{
				@Override
				public void onDialogButtonClicked(int buttonId, int dialogId)
				{
					activity.removeListener( this );
				}
			};

			@Override
			public void process(V4_Dialogs type)
			{
				// Registered on every pick before the switch, including the cases that return
				// early.
				activity.addListener( clickListener );
				BaseDialogFragment dialog = null;
				switch (type)
				{
					case Dialog_GeneralError:
						dialog = new BaseDialogFragment( DialogRendererV4_General.class );
						break;
					case Dialog_Share:
						FeedbackManager mgr = activity.getManager( FeedbackManager.class );
						String subject = activity.getString( R.string.V4_ShareDialog_Title );
						String body_twitter = activity.getString( R.string.V4_ShareBody_General_Twitter );
						String
								body_regular =
								activity.getString( R.string.V4_ShareBody_General_Regular );
						mgr.openShareMenu( new FeedbackManager.ShareBuilder().setChooserTitle( subject )
						                                                     .setEmailSubject( subject )
						                                                     .setTwitterShareMessage(
								                                                     body_twitter )
						                                                     .setRegularShareMessage(
								                                                     body_regular ) );
						// Share opens a chooser through FeedbackManager rather than a dialog
						// fragment, so it returns before showDialog.
						return;
					case Dialog_PrivacyRiskFactor:
						// A random risk level each time, so repeated picks can show different
						// variants of the dialog.
						RiskLevel level =
								Tools.getRandomEnumValue( RiskLevel.class );
						dialog = DialogRendererV4_PrivacyRiskFactor.createDialog( level );
						break;
					case Dialog_ToolbarExplained:
						// The fragment is created and shown inside the callback because the random
						// apps arrive later. The method itself returns without reaching the shared
						// showDialog.
						getRandomApps( activity, 1, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								Bundle args = new Bundle();
								args.putString( "Key_UserActionsExplained_Uninstall",
								                activity.getManager( RevokeTextManagerImpl.class )
								                        .getRevokeDialog_StartState_ActionButton( apps ) );
								BaseDialogFragment
										dialog =
										new BaseDialogFragment(
												DialogRendererV4_UserActionsExplained.class );
								showDialog( dialog );
							}
						} );
						return;
					case Dialog_Rate:
						dialog = new BaseDialogFragment( DialogRendererV4_Rate.class );
						break;
					case Dialog_AppListExplained:
						// make sure the dialog gets shown
						activity.getManager( V4_PreferencesManager.class )
						        .hasShownPrivacyRiskFactorInfo.set( false );
						dialog =
								new BaseDialogFragment(
										DialogRendererV4_RiskFactorConceptExplained.class );
						break;
					case Dialog_UninstallSingleApp:
						// The random pick is limited to Android-service apps here and to Facebook
						// apps in the next case, so both kinds reach revokeApps.
						getRandomApps( activity, 1, ServiceType.Android, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								activity.getManager( V4_RuntimeManager.class ).revokeApps(apps );
							}
						} );
						return;
					case Dialog_UninstallSingleNotAndroidApp:
						getRandomApps( activity, 1, ServiceType.Facebook, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								activity.getManager( V4_RuntimeManager.class ).revokeApps(apps );
							}
						} );
						return;
					case Dialog_UninstallMultipleApp:
						// Six independent random picks with no duplicate check, handed to
						// revokeApps together.
						getRandomApps( activity, 6, new OnRandomAppsSelectedListener()
						{
							@Override
							public void onRandomAppSelected(DB_App... apps)
							{
								activity.getManager( V4_RuntimeManager.class ).revokeApps( apps);
							}
						} );
						return;
					case Dialog_NoBrowableActivities:
						// The runtime manager shows this dialog itself, so the shared showDialog
						// path is bypassed.
						activity.getManager(V4_RuntimeManager.class).showNoActivitiesDialog(activity);
						return;
					case Dialog_Realtime:
						// Builds the real-time info dialog from string ids and shows it into
						// DialogFrame itself, so it skips showDialog.
						DialogBuilder builder = new DialogBuilder(  "Dialog/RealTime" );
						builder.setTitleId( R.string.V4_LoginInfoDialog__CheckBox_Title );
						builder.setBodyId( R.string.V4_LoginInfoDialog__CheckBox_Body );
						builder.setButtonOkId( R.string.V4_Text__OK );
						builder.setDialogType( V4_DialogsIds.RealtimeInfo );
						builder.show(activity.getFragmentController(), R.id.DialogFrame);
						return;
				}
				showDialog( dialog );

			}

			// Adds the fragment to the DialogFrame container. It is reached by the cases that
			// break out of the switch, and it is also called from the toolbar callback.
			private void showDialog(BaseDialogFragment dialog)
			{
				activity.getFragmentController()
				        .addFragment( dialog, R.id.DialogFrame, true, null );
			}
		};

		buildSubMenuDialog( activity,
		                    "Select Dialog To Show:",
		                    processor, RendererV0_Dialogs.class,
		                    V4_Dialogs.values() );
	}

	/**
	 * Builds the debug menu entries. With no stored environment it returns an empty array.
	 * Otherwise a debug build gets a details section plus settings, actions and states groups; a
	 * Staging certificate gets the details section and a shortened settings group; any other build
	 * gets an empty array. A single listener handles every node by its id.
	 */
	public static BaseMenuNode[] getDebugMenuGroup(final BaseActivity activity)
	{
		final V4_PreferencesManager
				preferencesManager =
				activity.getManager( V4_PreferencesManager.class );
		// check if the Debug menu should appear
		if (preferencesManager.currentEnvironment.get() == null)
		{
			return new BaseMenuNode[0];
		}

		// Runs for nodes of all three groups. The storage manager and the cache list are fetched
		// fresh on each selection.
		MenuGroup.OnMenuNodeSelectedListener onDebugSelect = new MenuGroup.OnMenuNodeSelectedListener()
		{
			@Override
			public void onMenuNodeSelected(BaseMenuNode selectedNode)
			{
				final V4_StorageManager storageManager = activity.getManager( V4_StorageManager.class );
				final V4_StorageManager.DBMemCache[]
						allCaches =
						storageManager.debug_getAllCaches();
				// Each case uses the same ConstantsV4_MenuItems id as its MenuNode below.
				switch (selectedNode.getId())
				{
					case MenuNode_AppSettings:
						activity.getManager( UtilsManager.class )
						        .openApplicationDetailsScreen();
						break;

					case MenuNode_ChangeEnvironment:
						buildEnvironmentDialog( activity );
						break;
					case MenuNode_TransmitData:
						try
						{
							// archiveLogFiles replaces any earlier archive. The zip is then
							// offered for upload under the "Android-Debug-Data" group with its own
							// file name. An IOException only prints its stack trace, so the tap
							// then shows nothing.
							File
									targetFile
									= archiveLogFiles(activity);

							buildSendFileToDevDialog( activity,
							                          targetFile,
							                          "Android-Debug-Data",
							                          targetFile.getName() );
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						break;
					case MenuNode_TransmitDataByEmail:
						try
						{
							// Builds a fresh archive and passes FeedbackManager's info text and
							// the archive's file URI to sendEmail.
							File
									logFile
									= archiveLogFiles(activity);

							String
									emailString =
									activity.getManager( FeedbackManager.class )
									        .getInfoText();
							activity.getManager( FeedbackManager.class )
							        .sendEmail( activity, "debug-logs@company.example", emailString,
							                    "Send Logs by Email", "Send Logs by Email",
							                    Uri.fromFile( logFile ));
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						break;
					case MenuNode_SendLinkData:
                        activity.getManager( V4_RuntimeManager.class ).sendEmailLogToLena();
                        break;
					case MenuNode_DropTables:
						// Lets the user pick one cache by its toString and recreates its table
						// empty: drop first, then create.
						buildActionDialog( activity,
						                   "Drop Table",
						                   allCaches,
						                   new Processor<V4_StorageManager.IDBMemCache>()
						                   {
							                   @Override
							                   public void process(
									                   V4_StorageManager.IDBMemCache iCache)
							                   {
								                   iCache.dropTable();
								                   iCache.createTable();
							                   }
						                   } );
						break;
					case MenuNode_DropAllTables:
						// Unlike the account cases below, this empties every table directly in the
						// listener rather than on the background handler.
						dropAllTables( allCaches );
						break;
					case MenuNode_DebugPortRouting:
						buildPortRoutingDialog( activity,
						                        activity.getString( R.string.V4_DebugMenuItem_PortRouting ) );
						break;
					case MenuNode_DebugReplaceInUrl1:
						// Each numbered entry binds the shared dialog to its own From/To
						// preference pair.
						buildReplaceInUrlDialog( activity, activity.getString( R.string.V4_DebugMenuItem_ReplaceInURL ), preferencesManager.debugUrlSubstituteFrom1, preferencesManager.debugUrlSubstituteTo1 );
						break;
					case MenuNode_DebugReplaceInUrl2:
						buildReplaceInUrlDialog( activity, activity.getString( R.string.V4_DebugMenuItem_ReplaceInURL ), preferencesManager.debugUrlSubstituteFrom2, preferencesManager.debugUrlSubstituteTo2 );
						break;
					case MenuNode_DebugReplaceInUrl3:
						buildReplaceInUrlDialog( activity, activity.getString( R.string.V4_DebugMenuItem_ReplaceInURL ), preferencesManager.debugUrlSubstituteFrom3, preferencesManager.debugUrlSubstituteTo3 );
						break;
					case MenuNode_ShowDebugToasts:
						// Reads the stored flag, writes its inverse, then reads it again to pass
						// the new value to the BL manager. Each getShowDebugToasts call builds a
						// new preference object over the same key.
						boolean showDebugToasts = getShowDebugToasts( activity ).get();
						getShowDebugToasts( activity ).set( !showDebugToasts );
						activity.getBL_Manager().setAllowedToShowDebugToast( getShowDebugToasts( activity ).get());
						break;
					case MenuNode_BranchTestMode:
						// The value returned by toggle() decides whether Branch test mode is
						// switched on or off, and it is appended to the toast.
						boolean branchTestMode = preferencesManager.debugUseBranchTestMode.toggle();
						if(branchTestMode){
							Branch.enableTestMode();
						} else {
							Branch.disableTestMode();
						}
						Toast.makeText( activity, activity.getString( R.string.V4_DebugMenuItem_BranchTestModeToast )+branchTestMode, Toast.LENGTH_LONG ).show();
						break;
					case MenuNode_Analyzer:
						activity.getFragmentController().replaceFragment( new FragmentV1_AppsAnalyzer(), R.id.RootFrame, true, null );
						break;
					case MenuNode_ShowScanAnim:
						activity.getFragmentController().replaceFragment( FragmentV4_ScanDeviceAnim.newInstance(), R.id.RootFrame, false, AnimationType.FADE );
						break;
					// LockCounter stress run. Forty items are queued for five threads; each action
					// counts up, sleeps, then counts down. The counter is created with 3, and
					// block() is called on this thread before the end message is logged.
					case 270:
						final LockCounter counter = new LockCounter( 3 );
						Log.d( "LockCounter", "Process Started!!!" );
						Queue<Runnable> queue = new Queue<Runnable>( )
						{
							int current = 0;
							@Override protected void onExecutionError(Runnable currentlyExecuted,
                                                                      final Exception ex)
                            {
                                ex.printStackTrace();
                            }

                        @Override
                            protected void executeAction(final Runnable item) throws Exception
							{
								current++;
								counter.countUp();
								// nextInt(50) gives 0 to 49; times 10 gives a sleep of 0 to 490 ms
								// in 10 ms steps.
								Thread.sleep( new Random().nextInt( 50 ) * 10 );
								counter.countDown();
							}
						};
						Runnable emptyTask = new Runnable()
						{
							@Override public void run()
							{
							}
						};
						// Every queued item is the same empty Runnable. executeAction does not
						// call the item, so only the counter calls and the sleep take part.
						for (int i = 0; i < 40; i++)
						{
							queue.addItem( new Runnable[]{emptyTask} );
						}
						queue.createThreads( "LockTesting", 5 );
						counter.block();
						Log.d( "LockCounter", "Process Ended!!!" );
						break;
					case MenuNode_TestTaskEnded:
						// After 5000 ms on the UI thread, dispatches onTaskEnded with a new
						// OnlineBaseScanTask to ITaskEventListener listeners, five times in a row.
						activity.postOnUI( new Runnable()
						{
							@Override public void run()
							{
								for (int i = 0; i < 5; i++)
								{
										activity
												.dispatchEvent( TaskSchedulerManager.ITaskEventListener.class,
                                                new Processor<TaskSchedulerManager.ITaskEventListener>()
												                {
													                @Override public void process(
															                TaskSchedulerManager.ITaskEventListener listener)
													                {
														                listener.onTaskEnded( new OnlineBaseScanTask() );
													                }
												                } );
								}
							}
						}, 5000 );
						break;
					case MenuNode_ShowPossibleDialogs:
						buildPossibleDialogsDialog( activity );
						break;
					case MenuNode_ShowNotifications:
						buildNotificationDialog( activity );
						break;
					case MenuNode_ScanAllServices:
						// Builds one logged-in, already-scanned account per service supported by
						// AllServices_Debug and saves them in one call on the storage background
						// handler.
						storageManager.debug_getBackgroundHandler().post( new Runnable()
						{
							@Override public void run()
							{
								List<DB_Account> allServiceAccountsList = createAllServiceAccountsList( true, true );
								storageManager.insertOrUpdateAccountById(
										Tools.toArray( allServiceAccountsList, DB_Account.class ) );
							}
						} );
						break;
					case MenuNode_DeleteAllAccounts:
						storageManager.debug_getBackgroundHandler().post( new Runnable()
						{
							@Override public void run()
							{
								// Takes the cache at index 1 of debug_getAllCaches and recreates
								// its table empty, then schedules an AndroidBaseScanTask. All of
								// this runs on the background handler.
								V4_StorageManager.IDBMemCache mCache = storageManager.debug_getAllCaches()[1];
                                mCache.dropTable();
                                mCache.createTable();
								activity.getManager(TaskSchedulerManager.class).executeTask(new AndroidBaseScanTask());
							}
						} );
						break;
					case MenuNode_Reset:
						reset( activity, allCaches );
						break;
					case MenuNode_CancelDebug:
						MiniCyBuilder.getInstance().cancelDebug();
						break;
					case MenuNode_LogoutFacebook:
						// The account query runs in the listener; only the write of the logged-out
						// account goes to the background handler. With no Facebook account,
						// nothing changes.
						DB_Account[]
								accounts =
								storageManager.getAccounts( new DB_AccountQueryBuilder().setServices(
										ServiceType.Facebook ) );
						if (accounts.length > 0)
						{
							accounts[0].setIsLoggedIn( false );
							storageManager.debug_getBackgroundHandler().post( new Runnable()
							{
								@Override public void run()
								{
										storageManager.insertOrUpdateAccountById( accounts[0] );
								}
							} );
						}
						break;

					case MenuNode_DebugIncomingGCM:
						// Only sets the flag. The GCM entry's label reads it back through its
						// DynamicStringResolver.
						preferencesManager.debugGCMFlag.set( true );
						break;

					case MenuNode_IAmPaidUser:
						// Flips the campaign based on whether DebugPartnerManager is the current
						// partner. It then queries that state again, so the toast reports the
						// state after the change.
						if (!activity.getManager( DebugPartnerManager.class ).isCurrentPartner())
						{
							activity.getManager( DebugPartnerManager.class ).enableCampaign();
						}
						else
						{
							activity.getManager( DebugPartnerManager.class ).disableCampaign();
						}
						boolean
								isPaidUser =
								activity.getManager( DebugPartnerManager.class )
								        .isCurrentPartner();
						String message = "I am now " + (isPaidUser ? "paid user" : "unpaid user");
						activity.toastDebug( message );
						break;
					case MenuNode_Partner:
						buildSubMenuDialog( activity, "Partner", new Processor<DebugPartnerFeatures>()
						{
							@Override public void process(DebugPartnerFeatures item)
							{
								// The feature's enabled flag is flipped before the switch, so the
								// cases below see the new value.
								item.setEnabled( !item.isEnabled());
								switch (item)
								{
									// Grace only notifies PartnerStatusListener listeners with
									// GraceUpdated. Campaign copies the new flag into
									// DebugPartnerManager by enabling or disabling the campaign.
									case Grace:
										activity.dispatchEvent( PartnerStatusListener.class,
										                        new Processor<PartnerStatusListener>()
										                        {
											                        @Override
											                        public void process(
													                        PartnerStatusListener item)
											                        {
												                        item.onPartnerStatusChanged(
														                        Partner.PartnerStatus.GraceUpdated );
											                        }
										                        } );
										break;
									case Campaign:
										if(item.isEnabled()) {
											activity.getManager(DebugPartnerManager.class).enableCampaign();
										} else {
											activity.getManager(DebugPartnerManager.class).disableCampaign();
										}
										break;
								}
							}
						}, RendererV0_Partner.class, DebugPartnerFeatures.values() );
						break;
				}
			}
		};

		// general
		MenuNode
				logs =
				new MenuNode( MenuNode_DebugIncomingGCM,
				              R.drawable.v0_ic_menu__debug,
				              new DynamicStringResolver()
				              {
					              // The label is built by resolveString rather than fixed at
					              // construction, so it reflects the GCM flag at the time it is
					              // resolved.
					              @Override public String resolveString()
					              {
						              return activity.getString(
								              R.string.V4_DebugMenuItem_DebugGCM ) + ": " +
								             preferencesManager.debugGCMFlag.get();
					              }
				              } );
		// Uses the literal id 270, the same value the listener's LockCounter case switches on.
		MenuNode
				testLock =
				new MenuNode( 270,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_TestLock ) );
		MenuNode
				testTaskEnded =
				new MenuNode( MenuNode_TestTaskEnded,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_TestTaskEnded ) );
		MenuNode
				appSettings =
				new MenuNode( MenuNode_AppSettings,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_AppSettings ) );
		MenuNode
				changeEnvironment =
				new MenuNode( MenuNode_ChangeEnvironment,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_ChangeEnvironment ) );
		MenuNode
				replaceUrls1 =
				new MenuNode(
						MenuNode_DebugReplaceInUrl1,
						R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_ReplaceInURL ) + " 1" );
		MenuNode
				replaceUrls2 =
				new MenuNode(
						MenuNode_DebugReplaceInUrl2,
						R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_ReplaceInURL ) + " 2" );
		MenuNode
				replaceUrls3 =
				new MenuNode(
						MenuNode_DebugReplaceInUrl3,
						R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_ReplaceInURL ) + " 3" );
		// The toggle value is concatenated once, when the menu is built, unlike the resolver-based
		// labels.
		MenuNode
				branchTestMode =
				new MenuNode( MenuNode_BranchTestMode,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_BranchTestMode )
								+ preferencesManager.debugUseBranchTestMode.get() );
		MenuNode
				debugAppAnalyzer =
				new MenuNode( MenuNode_Analyzer,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_AppAnalyzer ) );
		MenuNode
				debugCrowdsourceApks =
				new MenuNode( MenuNode_Apks,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_CrowdsourceApks ) );
		MenuNode
				debugShowScanAnim =
				new MenuNode( MenuNode_ShowScanAnim,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_ShowScanAnim ) );
		MenuNode
				transmitData =
				new MenuNode( MenuNode_TransmitData,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_TransmitData ) );
		MenuNode
				createEmail =
				new MenuNode(
						MenuNode_TransmitDataByEmail,
						R.drawable.v0_ic_menu__debug,
						activity.getString(
								R.string.V4_DebugMenuItem_TransmitDataEmail ) );
		MenuNode
				dropTables =
				new MenuNode(
						MenuNode_DropTables,
						R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_DropTables ) );
		MenuNode
				dropAll =
				new MenuNode( MenuNode_DropAllTables,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_DropAllTables ) );
		MenuNode
				showPossibleDialogs =
				new MenuNode( MenuNode_ShowPossibleDialogs, R.drawable.v0_ic_menu__debug,
				              activity.getString( R.string.V4_DebugMenuItem_ShowPossibleDialogs ) );
		MenuNode
				showNotifications =
				new MenuNode( MenuNode_ShowNotifications, R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_ShowNotifications ) );
		MenuNode
				scanAllServices =
				new MenuNode( MenuNode_ScanAllServices, R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_ScanAllServices ) );
        MenuNode
                deleteAllServices =
                new MenuNode( MenuNode_DeleteAllAccounts, R.drawable.v0_ic_menu__debug,
                        activity.getString( R.string.V4_DebugMenuItem_DeleteAllServices ) );
		MenuNode
				cancel =
				new MenuNode( MenuNode_CancelDebug,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_CancelDebug ) );
		MenuNode
				reset =
				new MenuNode(
						MenuNode_Reset,
						R.drawable.v0_ic_menu__debug,
						activity.getString(
								R.string.V4_DebugMenuItem_Reset ) );
		MenuNode
				logoutAccounts =
				new MenuNode( MenuNode_LogoutFacebook,
				              R.drawable.v0_ic_menu__debug,
						activity.getString( R.string.V4_DebugMenuItem_LogoutFacebook ) );
		MenuNode
				sendLinkDataEmail =
				new MenuNode(
						MenuNode_SendLinkData,
						R.drawable.v0_ic_menu__debug, "Send Link Data"
						);


		MenuNode
				fakePaidUser =
				new MenuNode( MenuNode_IAmPaidUser,
				              R.drawable.v0_ic_menu__debug,
				              new DynamicStringResolver()
				              {
					              // The label offers the opposite of DebugPartnerManager's current
					              // partner state.
					              @Override
					              public String resolveString()
					              {
						              return activity
								              .getManager( DebugPartnerManager.class )
								              .isCurrentPartner()
								             ? "Set me unpaid user"
								             : "Set me paid user";
					              }
				              } );

		MenuNode
				debugToasts =
				new MenuNode( MenuNode_ShowDebugToasts,
							  R.drawable.v0_ic_menu__debug,
							  new DynamicStringResolver()
							  {
								  // The label offers the opposite of the stored debug-toast flag.
								  @Override
								  public String resolveString()
								  {
									  return getShowDebugToasts( activity ).get()
											  ? "Hide debug toasts"
											  : "Show debug toasts";
								  }
							  } );
		MenuNode
				debugPartnerState =
				new MenuNode( MenuNode_Partner,
				              R.drawable.v0_ic_menu__debug, "Debug Partner State" );

		MenuNode
				showToasts =
				new MenuNode(
						MenuNode_Toasts,
						R.drawable.v0_ic_menu__debug,
						activity.getString(
								R.string.V4_DebugMenuItem_Toasts ) );


		// The full settings list, used for every certificate except Staging.
		BaseMenuNode[]
				fullDebugSettings =
				new BaseMenuNode[]{appSettings, transmitData, createEmail, sendLinkDataEmail,
								   changeEnvironment, replaceUrls1, replaceUrls2, replaceUrls3, branchTestMode, logs, cancel, reset};

		MiniCyImpl.Certificate currentCertificate = MiniCyBuilder.getInstance().getCertificate();
		// Staging gets only the first five entries. URL substitution, Branch test mode, the GCM
		// flag, cancel-debug and reset are left out of its list.
		BaseMenuNode[]
				debugSettings =
				currentCertificate == MP4Certificate.Staging
				? new BaseMenuNode[]{appSettings, transmitData, createEmail, sendLinkDataEmail, changeEnvironment}
				: fullDebugSettings;

		BaseMenuNode[]
				debugActions =
				new BaseMenuNode[]{testLock, testTaskEnded, showNotifications, showPossibleDialogs,
								   showToasts, debugAppAnalyzer, debugCrowdsourceApks,
								   debugShowScanAnim};

		BaseMenuNode[]
				debugStates =
				new BaseMenuNode[]{debugToasts, fakePaidUser, debugPartnerState, logoutAccounts, dropTables, dropAll,
								   scanAllServices, deleteAllServices};

		// version stays empty if the package lookup throws NameNotFoundException.
		String version = "";
		try
		{
			PackageInfo pInfo = activity.getPackageManager()
			                            .getPackageInfo( activity.getPackageName(), 0 );
			version = activity.getString( R.string.V4_DebugString_Version ) + " " + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		int versionCode = MiniCyBuilder.getInstance().getVersionCode();
		// Not null here, because the method returned early when no environment was stored.
		String environment = preferencesManager.currentEnvironment.get().getPrettyName();

		Long installTimestamp = preferencesManager.installTimestamp.get();
		// Elapsed milliseconds since install. For example, 90,061,000 ms is one day, one hour, one
		// minute and one second, and it is formatted with the dd:hh:mm:ss pattern.
		long duration = System.currentTimeMillis() - installTimestamp;


		// Header text: the version code in parentheses, the version string, the environment name,
		// the folder type and the time since install, each on its own line.
		MenuSection
				debugDetails =
				new MenuSection( "(" + versionCode + ") " + version + "\n " + environment + "\n" + activity
                        .getManager( UtilsManager.class ).getFolderType() + "\n" +Tools.getDurationAsString( "dd:hh:mm:ss", duration ));
		// All three groups share the MenuGroup_Debug id and the same listener; the listener tells
		// entries apart only by node id.
		MenuGroup debugSettingsGrp = new MenuGroup( MenuGroup_Debug,
		                                            R.drawable.v0_ic_menu__debug,
				activity.getString( R.string.DebugMenuGroup_DebugSettings ),
				onDebugSelect, debugSettings );

		MenuGroup debugActionsGrp = new MenuGroup( MenuGroup_Debug,
		                                           R.drawable.v0_ic_menu__debug,
				activity.getString( R.string.DebugMenuGroup_DebugActions ),
				onDebugSelect, debugActions );

		MenuGroup debugStatesGrp = new MenuGroup( MenuGroup_Debug,
		                                          R.drawable.v0_ic_menu__debug,
				activity.getString( R.string.DebugMenuGroup_DebugStates ),
				onDebugSelect, debugStates );


		BaseMenuNode[] result;
		// isDebug is checked before the certificate, so a debug build gets all four entries even
		// with a Staging certificate.
		if(MiniCyBuilder.getInstance().isDebug()) {
			result =  (new BaseMenuNode[]{debugDetails, debugSettingsGrp,
					debugActionsGrp,
					debugStatesGrp});
		} else if (currentCertificate == MP4Certificate.Staging){
			result =  (new BaseMenuNode[]{debugDetails, debugSettingsGrp});
		} else {
			result =  new BaseMenuNode[0];
		}

        return result;
	}

	/**
	 * Returns a new preference object for key "showDebugToasts", defaulting to true, in the Debug
	 * preference type. The activity must be a BaseActivity, or the cast throws ClassCastException.
	 */
	@NonNull public static PreferencesManager.BooleanPreference getShowDebugToasts(Activity activity)
	{
		return ((V4_PreferencesManager)((BaseActivity) activity).getManager( V4_PreferencesManager.class )).new BooleanPreference( "showDebugToasts", true, V4_PreferencesManager.PreferencesType.Debug
		);
	}

	/**
	 * Builds a zip of the app database plus the files returned by the log writer's zipAllLogs, in
	 * a freshly emptied debug-output folder under the external cache directory, and returns it. It
	 * throws IOException when the target file cannot be created, for example when it already
	 * exists.
	 */
	@NonNull public static File archiveLogFiles(BaseActivity activity) throws IOException
	{
		String timestamp = new SimpleDateFormat( "yyyy-MM-dd-HH:mm:ss" ).format( new Date() );

		File cacheDir = activity.getExternalCacheDir();


		File outputFolder = new File( cacheDir, ArchiveOutputFolder);
		// Deleting the whole folder first keeps only the newest archive on disk, so two calls in
		// the same second still get a new file.
		Tools.delete( outputFolder );
		outputFolder.mkdirs();


		File targetFile = new File( outputFolder, "/Android-Debug-Data-" + timestamp + ".zip" );
		if (!targetFile.createNewFile())
		{
			throw new IOException( "Cannot create file: " + targetFile.getAbsolutePath() );
		}
		// The database is located by name and added by path alongside the log files.
		File database = activity.getDatabasePath( "new-mypermissions.db" );
		File[] files = ((MyPermissionsApplicationHelper) BaseApplicationHelper.getInstance()).getLogWriter()
				.zipAllLogs();
		List<File> filesToArchive = new ArrayList<>(  );
		filesToArchive.add(database);
		filesToArchive.addAll(Arrays.asList(files));
		Tools.archive( targetFile, Tools.toArray(filesToArchive, File.class));
		return targetFile;
	}

	/**
	 * Logs a size, then deletes the internal cache directory and makes it again, so it exists and
	 * is empty afterwards.
	 */
	private static void clearAppCache(BaseActivity activity) throws IOException
	{
		// getTotalSpace reports the size of the partition holding the directory. Dividing by
		// 1,048,576 gives MB; for example, 2,147,483,648 bytes logs as 2048MB.
		Log.d( TAG,
		       "cache size:" + activity
				                 .getCacheDir()
				                 .getTotalSpace() /
		       (1024 * 1024) + "MB" );
		Tools.delete( activity.getCacheDir() );
		Tools.mkdir( activity.getCacheDir() );
	}

	/**
	 * Creates one account per ServiceType supported by AllServices_Debug. All accounts share the
	 * same user address, nice name and icon, carry the given logged-in and scanned flags, and have
	 * a last-scan time of now.
	 */
	@NonNull private static List<DB_Account> createAllServiceAccountsList(boolean isLoggedIn, boolean hasScanned)
	{
		List<DB_Account> accountList = new ArrayList<>();
		for (ServiceType service : ApplicationType.AllServices_Debug.getSupportedServices())
		{
			DB_Account account = new DB_Account( "debug.user@mail.example", service.getKey() );
			account.setIsLoggedIn( isLoggedIn );
			account.setHasScanned( hasScanned );
			account.setNiceName( "Debug User" );
			account.setIcon( new DB_Icon( "http://i.imgur.com/WoVgYhX.jpg" ) );
			account.setLastPermissionsScanned( new Date().getTime() );
			accountList.add( account );
		}
		return accountList;
	}

	/**
	 * Lets the user choose a Developer target, then uploads fileToSend asynchronously to that
	 * target's upload endpoint and toasts the server response or the error code. Custom opens
	 * FragmentV0_IpInsert and builds the base URL from the typed IP and a fixed port.
	 */
	public static void buildSendFileToDevDialog(final BaseActivity activity,
	                                             final File fileToSend,
	                                             final String group,
	                                             final String targetFileName)
	{
		final Processor<String> processor = new Processor<String>()
		{
			@Override public void process(String item)
			{
				try
				{
					HttpRequest request = new HttpRequest();
					// The URL is prefix + "/upload?group=" + group + "&file=" + encoded name. Only
					// the name is URL-encoded, so "Android Debug.zip" becomes "Android+Debug.zip",
					// while group goes in as given.
					request.setUrl( item + "/upload?group=" + group + "&file=" +
					                URLEncoder.encode( targetFileName, "UTF-8" ) );
					// The file stream becomes the request body. Opening it can throw
					// FileNotFoundException, which the catch below only prints, with no toast.
					request.setBody( new FileInputStream( fileToSend));
					activity.getManager( HttpManager.class )
					        .executeRequestAsync( request,
					                              new HttpResponseListener<String>(
							                              String.class)
					                              {
						                              @Override
						                              public void onRequestCompleted(
								                              String responseEntity)
						                              {
							                              activity.toastDebug( responseEntity );
						                              }

						                              @Override
						                              public void onError(
								                              HttpRequest
										                              errorRequest)
						                              {
							                              activity.toastDebug(
									                              "failed to transmit database:" +
									                              errorRequest.getResponseCode() );
						                              }
					                              } );
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		buildSubMenuDialog( activity, "Send '" + targetFileName + "' to: ", new Processor<Developer>()
		{
			@Override
			public void process(Developer developer)
			{
				if (developer != Developer.Custom)
				{
					// Non-custom targets carry their own URL prefix and upload at once.
					processor.process( developer.urlPrefix );
				} else
				{
					activity.getFragmentController().replaceFragment( new FragmentV0_IpInsert( new Processor<String>()
					{
						@Override
						public void process(String ip)
						{
							processor.process( "http://" + ip + ":11225" );
						}
					} ), R.id.DialogFrame, true, null );
				}
			}

		}, RendererV0_Developer.class, Developer.values() );
	}

	/**
	 * Drops and recreates every cache's table in array order, leaving each table empty but
	 * present.
	 */
	private static void dropAllTables(final V4_StorageManager.IDBMemCache[] allCaches)
	{
		for (V4_StorageManager.IDBMemCache
				iCache : allCaches)
        {
            iCache.dropTable();
            iCache.createTable();
        }
	}

	/**
	 * Clears app state in this order: cancel notifications, clear the preferences cache, create a
	 * new UUID, empty every table, delete the cache directory, then restart. An IOException from
	 * the cache deletion is printed, and the restart still happens.
	 */
	private static void reset(final BaseActivity activity, V4_StorageManager.IDBMemCache[] allCaches)
	{
		activity.getManager(V4_NotificationManager.class).cancelAllNotifications();
		activity.getManager( V4_PreferencesManager.class ).clearCache();
		activity.getManager( V4_PreferencesManager.class ).DEBUG_createUUID();
		dropAllTables( allCaches );
		try
		{
			clearAppCache( activity );
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		restartApplication( activity );

	}

	/**
	 * Restarts the activity, then queues an action for whichever activity is current afterwards.
	 * That activity opens the environments dialog when DataLoader says to prompt for one.
	 */
	private static void restartApplication(final BaseActivity activity)
	{
		activity.restart();
		MiniCyBuilder.getInstance().postActivityAction(new ActivityStackAction()
		{
			@Override
			public void execute(BaseActivity currentActivity)
			{
				if(currentActivity.getManager(DataLoader.class).promptForEnvironment()){
					currentActivity.getManager( V4_DialogsManager.class ).openEnvironmentsDialog();
				}
			}
		});
	}


	/**
	 * Lists items by their toString in a one-line row layout and passes the tapped item to
	 * toProcess. The drop-table entry calls it with the cache array.
	 */
	public static <Type> void buildActionDialog(final BaseActivity activity, String title, Type[] items, final Processor<Type> toProcess)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setIcon( R.drawable.v0_ic_menu__debug );
		builder.setTitle(title + ":");

		ArrayAdapter adapter = new ArrayAdapter<Type>( activity, -1 )
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// we use a simple view that will show the tostring of the object ...
				// so for now, let's just inflate a random general view
				if (convertView == null)
				{
					// A row view is inflated only when none is recycled; otherwise just its text
					// is replaced.
					convertView = LayoutInflater.from( activity )
					                            .inflate( R.layout.v0_node__one_liner, null );
				}
				Type item = getItem( position );

				((TextView) convertView.findViewById( R.id.Value )).setText( item.toString() );
				return convertView;
			}
		};
		for (Type item : items)
		{
			adapter.add( item );
		}
		builder.setAdapter( adapter, new DialogInterface.OnClickListener()
		{
			// this will be called when the item is selected
			@Override public void onClick(DialogInterface dialog, int which)
			{
				// Reads the item back from the adapter by position; the adapter holds the items in
				// array order.
				Type item = (Type) adapter.getItem( which );
				toProcess.process( item );
			}
		} );

		builder.show();
	}

	/**
	 * Picks count accounts at random from all stored accounts and delivers them to listener from
	 * the model's onDataChanged callback instead of returning them. Each slot is drawn
	 * independently, so an account can appear more than once. Unlike getRandomApps, the listener
	 * is called directly inside onDataChanged.
	 */
	public static void getRandomAccount(final BaseActivity activity,
	                                     final int count,
	                                     final Processor<DB_Account[]> listener)
	{
		CursorDataModel<DB_Account>
				model =
				activity.getManager( V4_StorageManager.class )
				        .getAllAccountsDataModel();
		model.addListener( new IDataModelListener()
		{
			@Override
			public void onDataChanged()
			{
				DB_Account[] selected = new DB_Account[count];
				for (int i = 0; i < count; i++)
				{
					// A fresh index is drawn for each slot, based on the model's current count.
					int returnIndex = Tools.getRandomNumber( model.getCount() );
					DB_Account selectedApp = model.getItemByIndex( returnIndex );
					selected[i]  = selectedApp;
				}

				listener.process( selected );
			}

			@Override
			public void onItemStateChanged(
					int index)
			{
			}
		} );
	}

	/**
	 * Overload with no service filter; it passes null as the service.
	 */
	public static void getRandomApps(final BaseActivity activity,
	                                 final int count,
	                                 final OnRandomAppsSelectedListener listener)
	{
		getRandomApps( activity, count, null, listener );
	}

	/**
	 * Queries apps, limited to service when it is not null. Once the cursor model reports data, it
	 * draws count random rows. The listener is then run through the storage manager's
	 * postOnBackground rather than directly inside onDataChanged.
	 */
	public static void getRandomApps(final BaseActivity activity,
	                                 final int count,
	                                 ServiceType service,
	                                 final OnRandomAppsSelectedListener listener)
	{
		CursorDataModel<DB_App>
				model =
				activity.getManager( V4_StorageManager.class )
				        .getAppsCursorModel(
						        new DB_AppQueryBuilder().setServices(
								        service != null
								        ? new ServiceType[]{service}
								        : null ) );
		model.addListener( new IDataModelListener()
		{
			@Override
			public void onDataChanged()
			{
				// Slots are filled independently, so the same app can fill several of them. The
				// array is final so the posted Runnable can hand it to the listener.
				final DB_App[] selected = new DB_App[count];
				for (int i = 0; i < count; i++)
				{
					int returnIndex = Tools.getRandomNumber( model.getCount() );
					DB_App selectedApp = model.getItemByIndex( returnIndex );
					selected[i] = selectedApp;
				}
				activity.getManager( V4_StorageManager.class ).postOnBackground(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onRandomAppSelected( selected );
					}
				});
			}

			@Override
			public void onItemStateChanged(
					int index)
			{
			}
		} );
	}


}
