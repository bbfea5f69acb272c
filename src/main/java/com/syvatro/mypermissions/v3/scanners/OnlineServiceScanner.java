/*
 * Scans an online service by running its scan script through scriptsManager and turning the
 * script's callbacks into calls on the scanner listener. set must run before scanApps, because the
 * script run reads async, isBackground and scanKey and forwards callbacks to executionListener. A
 * login request, a page request or a skipped run is passed to executionListener and also ends the
 * scan as an error. Permissions are fetched on a separate thread by a queue that runs a script for
 * each app. Each script run blocks that thread on the app bean until a callback notifies it, and
 * the collected results are reported once when every app has been counted done.
 */
package com.syvatro.mypermissions.v3.scanners;

import com.syvatro.core.BaseApplication;
import com.syvatro.mypermissions.managers.scriptExecuter.PermissionsScannerScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScannerScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionException;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.core.utils.Queue;

import java.util.Vector;

public final class OnlineServiceScanner extends ServiceScanner{

	
	private boolean async;
	private boolean isBackground;
	private String scanKey;
	private ScannerScriptExecuter.ScanningExecutionListener executionListener;
	
	public OnlineServiceScanner(BaseApplication application,SocialService serviceToScan) {
		super(application, serviceToScan);
	}
	
	 /**
	  * Holds the options for the next scanApps call.
	  */
	 public void set(boolean async,boolean isBackground,String scanKey,ScannerScriptExecuter.ScanningExecutionListener executionListener) {
		this.async = async;
		this.isBackground = isBackground;
		this.scanKey = scanKey;
		this.executionListener = executionListener;
	 }

	@Override
	protected final void scanApps(final AppsScannerListener listener) {
		final ScannerScriptExecuter.ScanningExecutionListenerImpl executionListenerWrapper = new ScannerScriptExecuter.ScanningExecutionListenerImpl() {
			
			@Override
			public void onNewAppDetected(SocialAppBean appBean) {
				OnlineServiceScanner.this.onNewAppDetected(appBean);
			}
			
			@Override
			public void onError(ScriptExecutionException e) {
				listener.onError(e);
			}
			
			@Override
			public void onScanStarted() {
				executionListener.onScanStarted();
			}
			
			@Override
			public void onShowLoginRequested() {
				executionListener.onShowLoginRequested();
				// A login request means the scan could not finish, so it is reported as a failure.
				listener.onError(new Exception("Could not scan... Login required"));
			}
			
			@Override
			public void onShowPageRequested() {
				executionListener.onShowPageRequested();
				listener.onError(new Exception("Could not scan... Requested page"));
			}
			
			@Override
			public void onSkipped() {
				executionListener.onSkipped();
				listener.onError(new Exception("Already running"));
			}
			
			@Override
			public void onScriptEnded(int scriptDuration) {
				// The script duration is not used; the end of the script counts as completion.
				listener.onCompleted();
			}
			
			@Override
			public void onScriptStarted() {
				executionListener.onScriptStarted();
			}
			
		
		};
		
		scriptsManager.executeScanScript(async, isBackground, serviceToScan, scanKey, executionListenerWrapper);
	}

	@Override
	protected void fetchAppsPermissions(SocialAppBean[] arrApps,AppsPermissionsListener appsPermissionsListener) {
		final PermissionsFetcherQueue queue = new PermissionsFetcherQueue(appsPermissionsListener);
		for(SocialAppBean app : arrApps)
			queue.addItem(app);
		// Set before the thread starts, so reportIfCompleted never compares against a count that
		// is still 0.
		queue.itemToComplete = arrApps.length;
		Thread queueThread = new Thread( queue, "App Permission Fetcher" );
		queueThread.start();
	}
	
	private class PermissionsFetcherQueue extends Queue<SocialAppBean>{
		
		
		private Vector<SocialAppBean> appsDone = new Vector<SocialAppBean>();
		private Vector<AppToUpdate> appsToUpdate =new Vector<AppToUpdate>(); 
		private AppsPermissionsListener appsPermissionsListener;
		private int itemToComplete = 0;
		/**
		 * Guards against a second report, since both the result callback and the end callback
		 * check for completion.
		 */
		private boolean completedReported = false;
		
		public PermissionsFetcherQueue(AppsPermissionsListener appsPermissionsListener) {
			this.appsPermissionsListener = appsPermissionsListener;
		}

		/**
		 * Synchronized, so that the count check and the flag update happen together when several
		 * callbacks call it.
		 */
		private synchronized void reportIfCompleted() {
			if(!completedReported && appsDone.size() == itemToComplete) {
				completedReported = true;
				appsPermissionsListener.onCompleted(appsToUpdate.toArray(new AppToUpdate[appsToUpdate.size()]));
			}
		}

		@Override
		protected void onExecutionError(SocialAppBean item, Exception e) {
			// A failed app still counts as done, so completion can be reached; no result is added
			// for it.
			if(!appsDone.contains(item))
				appsDone.add(item);
			reportIfCompleted();
		}

		@Override
		protected void executeAction(final SocialAppBean item) throws Exception {
		  

			// The bean's monitor must be held for the wait below; waiting releases it until a
			// callback notifies.
			synchronized (item) {
	
				scriptsManager.executeScanAppsPermissionsScript(item, new PermissionsScannerScriptExecuter.ScanPermissionsScannerExecutionListenerImpl() {
					@Override
					protected void endAction() {
						releaseThread();
						PermissionsFetcherQueue.this.reportIfCompleted();
					}
					
					@Override
					public void permissionsScanResult(String appData) {
						// The script's JSON result is read into an AppToUpdate with the inherited
						// gson instance.
						final AppToUpdate appWithPermissions  = gson.fromJson(appData, AppToUpdate.class);
						appsToUpdate.add(appWithPermissions);
						releaseThread();
						PermissionsFetcherQueue.this.reportIfCompleted();
						
					}
					
					// Marks the app done before waking the waiting queue thread; the contains
					// check stops an app from being counted twice when both callbacks fire.
					private void releaseThread() {
						if(!appsDone.contains(item))
							appsDone.add(item);
						synchronized (item) {
							item.notify();
						}
					}
				});
				// Blocks the queue thread until the script reports a result for this item
				item.wait();
				
			}
			
		}
		
	}

}
