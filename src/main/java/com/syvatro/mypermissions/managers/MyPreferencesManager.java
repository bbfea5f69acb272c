/*
 * Keeps the app's settings in two named preference stores, Default and Scripts, as typed key
 * objects passed to the inherited putValue and getValue. Most methods are one-line setters and
 * getters; some getters instead create and persist a value on first read: the installation id, the
 * installation timestamp, the rate-us schedule and the last kept update. The time checks subtract
 * a stored millisecond timestamp from System.currentTimeMillis(). Per-service keys are built by
 * appending SocialService.getKey() to a fixed prefix, so each service gets its own entry. init()
 * prepares the scripts folder and reads the installation id, which creates the id and timestamp on
 * a first run.
 */
package com.syvatro.mypermissions.managers;

import com.syvatro.mypermissions.core.ApplicationType;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialAppTools;
import com.syvatro.mypermissions.managers.socialService.SocialService;

import java.io.File;
import java.util.UUID;

public class MyPreferencesManager extends PreferencesManager {

	/**
	 * Each constant carries the store name and mode that the base class is given; the constructor
	 * binds Default, and keys built with PreferencesType.Scripts are held in the Scripts store
	 * instead.
	 */
	public enum PreferencesType implements SharedPreferencesType{

		Default("MyPermissionsPerferences",0),
		Scripts("MyPermissions_ScriptsData",0);

		private String preferencesName;
		private int mode;
		private PreferencesType(final String name, final int mode){
			this.preferencesName = name;
			this.mode = mode;
		}
		@Override
		public String getPreferencesName() {			
			return preferencesName;
		}
		@Override
		public int getMode() { 
			return mode;
		}		
	}

	// **************************************** Data Keys ****************************************
	private static final PreferenceType<String> DebugPurchaseKey = new PreferenceType<String>("DEBUG_PURCHASE_KEY");
	
	/**
	 * These four cache keys are public so other classes can pass them straight to getValue and
	 * putValue; the rest are private and reached only through this class's methods.
	 */
	public static final CachedType<Boolean> WeeklyDigestShown_CacheKey = new CachedType<Boolean>("WEEKLY_DIGEST_SHOWN", 604800000L);
	public static final CachedType<String> TrustedApps_CacheKey = new CachedType<String>("TrustedApps", 604800000L);
	public static final CachedType<String> CertifiedApps_CacheKey = new CachedType<String>("CertifiedApps", 604800000L);
	public static final CachedType<String> PermissionsGroups_CacheKey = new CachedType<String>("PERMISSIONS_GROUPS", 30699648000L);
	private static final PreferenceType<Integer> ScriptsVersion = new PreferenceType<Integer>("Scripts Versions");
	/**
	 * Unlike its neighbours, this key names the Scripts store, so it sits with the values written
	 * by putScriptValue.
	 */
	private static final PreferenceType<String> StoredSocialServicesData = new PreferenceType<String>("SOCIAL_SERVICES_PERSISTENT_DATA",PreferencesType.Scripts);
	private static final PreferenceType<Boolean> HasShownFeedbackAlertDialog = new PreferenceType<Boolean>("HAS_SHOWN_FEEDBACK_ALERTS_SCREEN");
	private static final PreferenceType<String> ApplicationInstallationSource = new PreferenceType<String>("APPLICATION_INSTALLATION_SOURCE");
	private static final PreferenceType<Boolean> ClickedRateNotification = new PreferenceType<Boolean>("HAS_RATE_NOTIFICATION_CLICKED");
	private static final CachedType<Boolean> AccountProType = new CachedType<Boolean>("ACCOUNT_PRO_TYPE", 86400000L);
	private static final PreferenceType<String> NeedToResetPasswordGuid   = new PreferenceType<String>("NEED_TO_RESET_PASSWORD_GUID");
	private static final PreferenceType<String> StoredApplicationType = new PreferenceType<String>("APPLICATION_TYPE");
	private static final PreferenceType<String> UserShareURL = new PreferenceType<String>("USER_SHARE_URL");

	private static final PreferenceType<Long> InstallaionTimestamp = new PreferenceType<Long>("INSTALLATION_TIMESTAMP");
	private static final PreferenceType<Integer> AppVersionCode = new PreferenceType<Integer>("APPLICATION_VERSION_CODE");
	private static final PreferenceType<Integer> FriendsRegisteredCount = new PreferenceType<Integer>("FRIENDS_REGISTERED_COUNT");
	private static final PreferenceType<String> ServerSessionId = new PreferenceType<String>("SERVER_SESSION_ID"); 
	private static final PreferenceType<String> ReportPurchasedItem = new PreferenceType<String>("REPORT_PURCHASED_ITEM");
	private static final PreferenceType<Boolean> ShownMultiAppsGuide = new PreferenceType<Boolean>("GUIDED_TOUR_MULTI_APPS_ACTIONS");
	private static final PreferenceType<Boolean> ShownSingleAppGuide = new PreferenceType<Boolean>("GUIDED_TOUR_SINGLE_APP_ACTIONS");
	private static final PreferenceType<Boolean> WasPasswordReset = new PreferenceType<Boolean>("PASSWORD_WAS_RESET");
	private static final PreferenceType<Boolean> HasUpdatedServicesAfterUpgrade = new PreferenceType<Boolean>("SERVICE_UPDATE_AFTER_UPGRADE");
	private static final PreferenceType<Boolean> RegisteredToGCM_Server = new PreferenceType<Boolean>("GCM_SERVER_REGISTERED");
	private static final PreferenceType<Boolean> HasAuthenticatedEmail = new PreferenceType<Boolean>("EMAIL_AUTHENTICATED");
	private static final PreferenceType<String> GCM_RegistrationId = new PreferenceType<String>("GCM_REGISTRATION_ID");
	private static final PreferenceType<String> UserEmailAddress = new PreferenceType<String>("USER_EMAIL_ADDRESS");
	private static final PreferenceType<String> InstallationUUID = new PreferenceType<String>("INSTALLATION_UUID");
	private static final PreferenceType<String> LastUsedEnvironment = new PreferenceType<String>("LAST_USED_ENVIRONMENT");
	private static final PreferenceType<String> NotificationsAppIds = new PreferenceType<String>("NOTIFICATION_APP_IDS");
	private static final PreferenceType<Long> ScheduledRateUsNotification = new PreferenceType<Long>("SCHEDULE_NOTIFICATION_RATE_US");
	private static final PreferenceType<Long> NotSignedInNotification= new PreferenceType<Long>("NOT_SINGED_IN_LAST_NOTIFICATION_TIME");

	private static final PreferenceType<Long> WhenAppOpened = new PreferenceType<Long>("WHEN_APP_OPENED");
	private static final PreferenceType<Long> LastKeptUpdate = new PreferenceType<Long>("LAST_KEPT_UPDATE");
	private static final PreferenceType<Boolean> WasAppOpened_ForKeepEvent = new PreferenceType<Boolean>("WAS_APP_OPENED");
	private static final PreferenceType<Boolean> CheckedEmailsForFreeServices = new PreferenceType<Boolean>("Checked Emails For Free Service");
	private static final PreferenceType<Boolean> ShowNativeApps = new PreferenceType<Boolean>("SHOW_NATIVE_APPS");
	

	/**
	 * Set only by init() to the "scripts" folder under the app's files directory.
	 */
	private File scriptFolder;

	public MyPreferencesManager(){
		super(PreferencesType.Default);
	}

	@Override
	protected void init() {
		scriptFolder = new File(application.getFilesDir().getPath() + "/scripts");
		scriptFolder.mkdirs();
		logInfo("uuid: " + getInstallationId());
		logInfo("session id: " + getSessionId());
	}


	public void setApplicationVersionCode(final int versionCode){
		putValue(AppVersionCode, versionCode);
	}

	public int getApplicationVersionCode(){
		// Returns -1 when no version code has been stored.
		return getValue(AppVersionCode, -1);
	}


	private void setInstallationId(final String installationUUID){
		putValue(InstallationUUID, installationUUID);
	}

	/**
	 * On the first call no id is stored, so two random UUID strings are joined (36 + 36 = 72
	 * characters) and persisted; later calls return that same value. The call to
	 * getInstallationTimestamp() makes sure a timestamp exists whenever an id does.
	 */
	final public String getInstallationId(){
		String installationUUID;
		installationUUID = getValue(InstallationUUID, null);
		if (installationUUID == null){
			installationUUID = UUID.randomUUID().toString() + UUID.randomUUID().toString();
			setInstallationId(installationUUID);
		}
		getInstallationTimestamp();
		return installationUUID;
	}

	/**
	 * When nothing is stored, the current time is written and the method calls itself once. That
	 * second call finds the stored value, so the result is always the persisted time and never -1.
	 */
	final public long getInstallationTimestamp(){
		long timestamp = getValue(InstallaionTimestamp, -1L);
		if (timestamp == -1){
			setInstallationTimestamp();
			timestamp = getInstallationTimestamp(); 
		}

		return timestamp;
	}

	private void setInstallationTimestamp() {
		putValue(InstallaionTimestamp, System.currentTimeMillis());		
	}

	public int getScriptsVersion(){
		return getValue(ScriptsVersion, -1);
	}

	public void setScriptsVersion(final int scriptsVersion){
		putValue(ScriptsVersion, scriptsVersion);
	}

	/**
	 * Each service gets its own entry named "Cookie_" plus the service key; for serviceKey "abc"
	 * the key is "Cookie_abc". getCookie builds the same name and returns null if nothing was
	 * stored.
	 */
	public void putCookie(final String serviceKey, final String cookie) {
		putValue(new PreferenceType<String>("Cookie_"+serviceKey), cookie);
	}

	public String getCookie(final String serviceKey) {
		return getValue(new PreferenceType<String>("Cookie_"+serviceKey), null);
	}

	/**
	 * The caller's key is used as is, with no prefix, inside the Scripts store; getScriptValue
	 * returns null for a key never written.
	 */
	public void putScriptValue(String key, String value){
		putValue(new PreferenceType<String>(key, PreferencesType.Scripts), value);
	}

	public String getScriptValue(String key){
		return getValue(new PreferenceType<String>(key, PreferencesType.Scripts), null);
	}

	public void setSocialServicesPersistentData(final String servicesData){
		putValue(StoredSocialServicesData, servicesData);
	}

	public String getSocialServicesPersistentData(){
		return getValue(StoredSocialServicesData, null);
	}

	public void storeEnvironment(final String environment){
		putValue(LastUsedEnvironment, environment);
	}

	final public String getLastEnvironment(){
		return getValue(LastUsedEnvironment, null);
	}

	/**
	 * The default is computed on each call, so while nothing is stored the result moves with the
	 * clock.
	 */
	public long getNotSingedInLastNotificationTime(){
		// defaults to six days ago
		return getValue(NotSignedInNotification, System.currentTimeMillis() - 518400000L);
	}

	public void setNotSingedInLastNotificationTime(final long notificationTime){
		putValue(NotSignedInNotification, notificationTime);
	}

	/**
	 * The path is used as given and is not resolved against scriptFolder. A missing file is only
	 * logged: delete() is still called, returns false, and the error message is logged as well.
	 */
	final public void deleteCacheFile(final String scriptFileName){		
		final File cacheFile = new File(scriptFileName);
		if (!cacheFile.exists()){
			logInfo("DELETE: Cache file '" + cacheFile.getAbsolutePath() + "' does not exists!");
		}
		boolean result = cacheFile.delete();
		if (!result){
			logInfo("DELETE: Error while deleting cache file '" + cacheFile.getAbsolutePath() + "'!");
		}
		else{
			logInfo("DELETE: Cache file '" + cacheFile.getAbsolutePath() + "' has been deleted!");
		}
	}

	public void shownFeedbackAlert(){
		putValue(HasShownFeedbackAlertDialog, true);
	}

	public boolean hasShownFeedbackAlert(){
		return getValue(HasShownFeedbackAlertDialog, false);
	}

	public void setInstallationSource(final String installationSource){
		putValue(ApplicationInstallationSource, installationSource);
	}

	public String getInstallationSource(){
		return getValue(ApplicationInstallationSource, null);
	}

	/**
	 * Writes the same flag that hasRateNotificationClicked() reads.
	 */
	public void rateUsNotificationShown(){
		putValue(ClickedRateNotification, true);

	}

	public boolean hasRateNotificationClicked(){
		return getValue(ClickedRateNotification, false);
	}

	/**
	 * Stores an absolute time, now plus extraDt milliseconds, not the offset itself.
	 */
	public void scheduleLastRateUsNotification(final long extraDt){
		final long scheduleFor = System.currentTimeMillis() + extraDt;
		putValue(ScheduledRateUsNotification, scheduleFor);
	}

	/**
	 * The first read schedules one day ahead: at time T with nothing stored, T + 86400000 is
	 * written and returned. Later reads return the stored time.
	 */
	public long getScheduledRateUsNotificationTime(){
		long value = getValue(ScheduledRateUsNotification, -1L);
		if (value == -1L){
			scheduleLastRateUsNotification(86400000L);
		}
		return getValue(ScheduledRateUsNotification, -1L);
	}

	public void storeGCM_registrationId(final String registrationId){		
		putValue(GCM_RegistrationId, registrationId);
	}

	final public String getGCM_RegistrationID(){
		return getValue(GCM_RegistrationId, null);
	}

	public void setSessionId(final String session){
		putValue(ServerSessionId, session);
	}

	final public String getSessionId(){
		return getValue(ServerSessionId, null);
	}

	public void setRegisteredEmail(final String emailAddress) {	
		putValue(UserEmailAddress, emailAddress);
	}

	final public String getRegisteredEmail(){
		return getValue(UserEmailAddress, null);
	}

	public void setEmailVerified(final boolean value){
		putValue(HasAuthenticatedEmail, value);
	}

	final public boolean isEmailVerified(){
		boolean verified = getValue(HasAuthenticatedEmail, false);
		// The stored flag is passed to the running application's type, and the value it returns
		// replaces the flag. The cast requires application to be a MyPermissionsApplication.
		verified = ((MyPermissionsApplication)application).getApplicationType().isEmailVerified(verified);
		return verified;
	}

	public void  completedServerGCM_Registration(final boolean value){
		putValue(RegisteredToGCM_Server, value);
	}

	public boolean isRegisteredToServerGCM(){
		return getValue(RegisteredToGCM_Server, false);
	}

	public void setUpdatedServices(final boolean value){
		putValue(HasUpdatedServicesAfterUpgrade, value);
	}

	public boolean hasUpdatedServicesAfterUpgrade(){
		return getValue(HasUpdatedServicesAfterUpgrade, false);
	}

	/**
	 * Starts from 0 when nothing is stored, so the first call stores 1.
	 */
	public void newFriendRegistered(){
		int usersCount = getFriendsRegisteredCount();
		usersCount++;
		putValue(FriendsRegisteredCount, usersCount);
	}
	
	/**
	 * Shares the counter with newFriendRegistered(), so the stored value is registrations minus
	 * free uses. There is no floor: from 0 it becomes -1.
	 */
	public void freeServiceUsed(){
		int usersCount = getFriendsRegisteredCount();
		usersCount--;
		putValue(FriendsRegisteredCount, usersCount);
	}

	public int getFriendsRegisteredCount(){
		return getValue(FriendsRegisteredCount, 0);
	}

	public void setShareUrl(final String shareUrl){
		putValue(UserShareURL, shareUrl);
	}

	public String getShareUrl(){
		return getValue(UserShareURL, null);
	}

	/**
	 * Only the type's key string is persisted, and getApplicationType() returns that string, not
	 * an ApplicationType.
	 */
	public void setApplicationtType(final ApplicationType applicationType){
		putValue(StoredApplicationType, applicationType.getKey());
	}

	public String getApplicationType(){
		return getValue(StoredApplicationType, null);
	}

	public void setPasswordWasReset(final boolean value){
		putValue(WasPasswordReset, value);
	}

	public boolean wasPasswordReset(){
		return getValue(WasPasswordReset, false);
	}

	public void setNeedToResetPassword(final String guid){
		putValue(NeedToResetPasswordGuid, guid);
	}

	public String resetPasswordGuid(){
		return getValue(NeedToResetPasswordGuid, null);
	}

	public void needToSetItemPurchased(final String receipt){
		putValue(ReportPurchasedItem, receipt);
	}

	/**
	 * Returns the stored receipt, or null when none is pending.
	 */
	public String isNeedToSetItemPurchased(){
		return getValue(ReportPurchasedItem, null);
	}

	public void setProStatus(final boolean proStatus) {		
		putValue(AccountProType, proStatus);
	}

	/**
	 * AccountProType is a CachedType read through the same getValue; false is returned when no
	 * value is held.
	 */
	public boolean getProStatus(){
		return getValue(AccountProType, false);
	}
	
	/**
	 * Any stored email, even an empty one, counts as signed in; only a missing email means
	 * anonymous.
	 */
	public boolean isAnonymouseSignIn(){
		return getRegisteredEmail() == null;
	}

	public boolean hasShownMultiAppOverlay() {
		return getValue(ShownMultiAppsGuide, false);
	}
	
	public boolean hasShownSingleAppOverlay() {
		return getValue(ShownSingleAppGuide, false);
	}

	public void setShownMultiAppOverlay(){
		putValue(ShownMultiAppsGuide, true);
	}
	
	public void setShownSingleAppOverlay(){
		putValue(ShownSingleAppGuide, true);
	}
	
	public boolean hasCheckedEmailsForFreeServices(){
		return getValue(CheckedEmailsForFreeServices, false);
	}
	
	public void checkedEmailForFreeService(){
		putValue(CheckedEmailsForFreeServices, true);
	}
	
	public void setPermissionsGroups(final String responseBody){
		putValue(PermissionsGroups_CacheKey, responseBody);
	}
	
	public String getPermissionsGroups(){
		return getValue(PermissionsGroups_CacheKey, null);
	}
	
	public boolean needToCheckOldApps(SocialService service){
		// The key is per service. A service never scanned reads -1, so the difference exceeds
		// 604800000 ms (seven days) and the result is true. After a scan at time T it stays false
		// until T + 604800000.
		final PreferenceType<Long> LastOldAppScanPerformed = new PreferenceType<Long>("UNUSED_APPS_SCANNED" + service.getKey());;
		return System.currentTimeMillis()- getValue(LastOldAppScanPerformed, -1L) > 604800000L;
	}
	
	public void justCheckedOldApps(SocialService service){
		final PreferenceType<Long> LastOldAppScanPerformed = new PreferenceType<Long>("UNUSED_APPS_SCANNED" + service.getKey());;
		putValue(LastOldAppScanPerformed, System.currentTimeMillis());
	}
	
	/**
	 * Reads and then writes the inverse; since the default is false, the first toggle stores true.
	 */
	public void toggleShowNativeApps(){
		boolean showing = isShowingNativeApps();
		putValue(ShowNativeApps, !showing);
	}
	
	/**
	 * SocialAppTools joins the app ids into one string; getNotificationsIds() splits it on commas,
	 * so "a,b" comes back as {"a", "b"}, and null yields an empty array.
	 */
	public void storeNotificationsIds(final SocialAppBean... apps){
		final String notificationsIds = SocialAppTools.getAppsIdsAsString(apps);
		putValue(NotificationsAppIds, notificationsIds);
	}
	
	public String[] getNotificationsIds(){
		String  notificationIdsAsAString = getValue(NotificationsAppIds, null);
		return notificationIdsAsAString == null ? new String[] {} : notificationIdsAsAString.split(",");
	}
	
	public boolean isShowingNativeApps() {
		return getValue(ShowNativeApps, false);
	}
	
	/**
	 * Both conditions must hold: more than seven days since the last kept update, and appOpened()
	 * called since then. getLastKeptUpdate() sets the time to now on its first read, so the very
	 * first check returns false.
	 */
	public boolean sendAppsUpdate(){
		return (System.currentTimeMillis() - getLastKeptUpdate()) > 604800000L
				&& getValue(WasAppOpened_ForKeepEvent, false);
	}
	
	/**
	 * Clearing the opened flag here means the next update also needs a fresh appOpened() call.
	 */
	final public void setLastKeptUpdate(){
		putValue(WasAppOpened_ForKeepEvent, false);
		putValue(LastKeptUpdate, System.currentTimeMillis());
	}

	/**
	 * Returns the stored time, first writing the current time through setLastKeptUpdate() when
	 * none exists.
	 */
	private long getLastKeptUpdate() {
		Long value = getValue(LastKeptUpdate, -1L);
		if (value == -1L){
			setLastKeptUpdate();
		}
		return getValue(LastKeptUpdate, -1L);
	}
	
	/**
	 * Sets the flag read by sendAppsUpdate() and records the open time used by
	 * wapAppLastOpenedInInterval().
	 */
	final public void appOpened(){
		putValue(WasAppOpened_ForKeepEvent, true);
		markAppOpenTimestamp();
	}
	
	public void markAppOpenTimestamp() {
		putValue(WhenAppOpened, System.currentTimeMillis());
	}
	
	/**
	 * True when the last recorded open was less than interval milliseconds ago.
	 */
	private boolean wapAppLastOpenedInInterval(final int interval) {
		return (System.currentTimeMillis() - getValue(WhenAppOpened, -1L)) < interval;
	}

	/**
	 * With no stored timestamp the default -1 makes the difference about the current epoch time,
	 * so any positive interval counts as passed.
	 */
	private boolean intervalPassedFromInstall(final int interval) {
		return (System.currentTimeMillis() -getValue(InstallaionTimestamp, -1L)) > interval;
	}

	/**
	 * The per-service key reads -1 until loginNotificationShown() is called, so the first check is
	 * true. After a notice shown at T it stays false until more than 604800000 ms have passed.
	 */
	public boolean canShowLoginNotification(final SocialService serviceToScan) {
		final PreferenceType<Long> NotLoggedInShown = new PreferenceType<Long>("Not Logged In" + serviceToScan.getKey());
		final long value = getValue(NotLoggedInShown, -1L);		
		return (System.currentTimeMillis() - value) > 604800000L;
	}
	
	public void loginNotificationShown(final SocialService serviceToScan) {
		final PreferenceType<Long> NotLoggedInShown = new PreferenceType<Long>("Not Logged In" + serviceToScan.getKey());
		putValue(NotLoggedInShown, System.currentTimeMillis());
	}
	
	/**
	 * Writing -1 puts the service back in the never-shown state, so canShowLoginNotification()
	 * returns true at once.
	 */
	public void clearLoginNotificationShown(final SocialService serviceToScan) {
		final PreferenceType<Long> NotLoggedInShown = new PreferenceType<Long>("Not Logged In" + serviceToScan.getKey());
		putValue(NotLoggedInShown, -1L);
	}

	/**
	 * Both methods build the same key. Writing false here turns off
	 * showNewNativeScanNotification(), which defaults to true until this has been called.
	 */
	public void newNativeScanNotificationShown(){
		final PreferenceType<Boolean> NewNativeScanNotificationShown = new PreferenceType<Boolean>("SHOW_NEW_NATIVE_SCAN_NOTIFICATION");
		putValue(NewNativeScanNotificationShown, false);
	}
	
	public boolean showNewNativeScanNotification(){
		final PreferenceType<Boolean> NewNativeScanNotificationShown = new PreferenceType<Boolean>("SHOW_NEW_NATIVE_SCAN_NOTIFICATION");
		return getValue(NewNativeScanNotificationShown, true);
	}
	
	public void setDebugPurchaseKey(final String productKey){
		putValue(DebugPurchaseKey, productKey);
	}
	
	public String getDebugPurchaseKey(){
		// Unlike the other string getters, this returns an empty string, not null, when nothing is
		// stored.
		return getValue(DebugPurchaseKey, "");
	}
	
	/**
	 * True only while the digest flag is unset and more than 604800000 ms (seven days) have passed
	 * since the stored installation time. That value fits the int parameter.
	 */
	public boolean showWeeklyDigestNotification(){
		return  getValue(WeeklyDigestShown_CacheKey, false) == false && intervalPassedFromInstall(604800000) ;
	}
	
	public void weeklyDigestNotificationShown(){
		putValue(WeeklyDigestShown_CacheKey, true);
	}
}
