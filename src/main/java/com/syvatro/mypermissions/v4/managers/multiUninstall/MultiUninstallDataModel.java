/*
 * Tracks the state of each app in a batch revoke. The script runner reports progress through the
 * bridge listener. That listener moves apps between the revoking, revoked, failed and cancelled
 * lists and then forwards each event to the registered listener, so the listener sees updated
 * state when it queries the model. cancel() only sets a flag, which is read through
 * canRevokeNextApp.
 */
package com.syvatro.mypermissions.v4.managers.multiUninstall;

import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

import java.util.ArrayList;

public final class MultiUninstallDataModel
{
	// Apps that failed to uninstall
	private ArrayList<DB_App> failedIds;
	// Apps that are currently being revoked
	private ArrayList<DB_App> revokingIds;
	// Apps that are cancelled from the execution
	private ArrayList<DB_App> cancelledIds;
	private boolean running;
	private boolean cancelled;
	// Apps which are removed
	private ArrayList<DB_App> revokedIds;
	private MultiRevokeListener listener;

	BridgeListenerImpl bridgeListener = new BridgeListenerImpl()
	{
		@Override
		public void onLoginRequested(ScriptManager.LoginParams loginParams)
		{
			if (listener != null)
			{
				// The login parameters are not forwarded; the listener receives null.
				listener.onAccountLoginExpired(null);
			}
		}
		@Override
		public boolean canRevokeNextApp()
		{
			// Becomes false once cancel() is called. The flag is read only here, so a cancel takes
			// effect when the runner next asks.
			return !cancelled;
		}
		@Override
		public void onRevokingApp(DB_App app)
		{
			revokingIds.add(app);

			if (listener != null)
			{
				listener.onRevokingApp(app);
			}
		}
		@Override
		public void onAppRevokeCompleted(DB_App app)
		{
			// Removing the app first means isRevokingApp turns false as isAppRevoked turns true.
			revokingIds.remove(app);
			revokedIds.add(app);

			if (listener != null)
			{
				listener.onAppRevokeCompleted(app);
			}
		}
		@Override
		public void onRevokeCompleted()
		{
			if (listener != null)
			{
				listener.onRevokeCompleted();
			}
		}
		@Override
		public void onRevokeCancelled()
		{
			// Every app not yet revoked, failed or cancelled is marked cancelled. With 5 apps, 2
			// revoked and 1 failed, 2 apps are added and isEnded() becomes true (2 + 1 + 2 = 5).
			// The contains checks keep a repeated call from adding duplicates.
			for(DB_App app : apps)
			{
				if (!revokedIds.contains(app) && !failedIds.contains(app) && !cancelledIds.contains(app))
				{
					cancelledIds.add(app);
				}
			}

			if (listener != null)
			{
				listener.onRevokeCancelled();
			}
		}
		@Override
		public void updateRevokeRemainingTime(int remainingTime)
		{
			if (listener == null)
			{
				return;
			}

			listener.onUpdateRemainingTime(remainingTime);
		}
		@Override
		public void onAppRevokeFailed(DB_App app, String errorMessage)
		{
			revokingIds.remove(app);
			failedIds.add(app);

			if (listener != null)
			{
				listener.onAppRevokeFailed(app, errorMessage);
			}
		}
		@Override
		public void onError(Throwable e)
		{
			super.onError(e);

			if (listener != null)
			{
				listener.onError();
			}
		}
	};
	private final DB_App[] apps;

	/**
	 * The array is kept as given, not copied, and its length is the total that isEnded() counts
	 * toward.
	 */
	public MultiUninstallDataModel(DB_App... apps)
	{
		this.apps = apps;

		revokingIds = new ArrayList<>();
		revokedIds = new ArrayList<>();
		cancelledIds = new ArrayList<>();
		failedIds = new ArrayList<>();
	}

	public void setListener(MultiRevokeListener listener)
	{
		this.listener = listener;
	}

	public BridgeListenerImpl getRevokeBridgeListener()
	{
		return bridgeListener;
	}

	public void revoke()
	{
		// Only records the started state; it does not start the revoke itself.
		running = true;
	}

	public boolean isRunning()
	{
		return running;
	}

	public boolean isEnded()
	{
		// Returns true at once for an empty app list, since 0 == 0.
		return (cancelledIds.size() + failedIds.size() + revokedIds.size()) == apps.length;
	}

	public void cancel()
	{
		cancelled = true;
	}

	public boolean isRevokingApp(DB_App app)
	{
		return revokingIds.contains(app);
	}

	public boolean isAppRevoked(DB_App app)
	{
		return revokedIds.contains(app);
	}

	public boolean isRevokingErrorApp(DB_App app)
	{
		return failedIds.contains(app);
	}

	public boolean isRevokingAppCancelled(DB_App app)
	{
		return cancelledIds.contains(app);
	}

	public void DEBUG_onRevokeAppCancelled(DB_App app)
	{
		cancelledIds.add(app);
	}

	public void DEBUG_setStartState()
	{
		cancelled = false;
		running = false;

		revokingIds.clear();
		revokedIds.clear();
		cancelledIds.clear();
		failedIds.clear();
	}

	public void DEBUG_setRunning()
	{
		running = true;
	}

	public int getFailedAppsCount()
	{
		return failedIds.size();
	}

	public int getCancelledAppsCount()
	{
		return cancelledIds.size();
	}

	public int getAppsCountToUninstall()
	{
		return apps.length;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public int getSuccessfulAppsCount()
	{
		return revokedIds.size();
	}

	public boolean completedWithErrors()
	{
		return getFailedAppsCount() > 0;
	}

	public boolean completedCanShare()
	{
		// Example: 5 revoked and 2 failed gives 3, which qualifies; 3 revoked and 2 failed gives
		// 1, which does not.
		return ((getSuccessfulAppsCount() - getFailedAppsCount()) >= 2);
	}

	public DB_App[] getAppsToUninstall()
	{
		return apps;
	}

	public DB_App[] getSuccessfulApps()
	{
		return revokedIds.toArray(new DB_App[revokedIds.size()]);
	}
}
