/*
 * Collects fixed string keys as constants on an interface, so any class can read them as
 * AnalyticsKeys.NAME or use them unqualified by implementing it. Most values repeat their
 * constant's name in upper case, while the MPA_ group, the scan and selection keys and EmptyString
 * carry other values. There are no methods and no state, so nothing depends on call order.
 */
package com.syvatro.core.managers.analytics;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written on each line
 * add nothing. Each value is a compile-time constant that callers may inline when they are
 * compiled, so changing a value means recompiling its users.
 */
public interface AnalyticsKeys 
{
	/**
	 * Apart from EmptyString, every value from here down to BACK equals its constant's name. A
	 * renamed constant therefore keeps its old string unless its value is changed too.
	 */
	public final static String DURATION = "DURATION";
	public final static String ENDED="ENDED";
	public final static  String STARTED ="STARTED";
	public final static  String UNKNOWN ="UNKNOWN";
	public final static  String ERROR ="ERROR";
	public final static  String QUICK_TOUR ="QUICK_TOUR";
	public final static  String TRUST ="TRUST";
	public final static  String TRUST_ALL ="TRUST_ALL";
	public final static  String UNTRUST="UNTRUST";
	public final static  String REVOKE ="REVOKE";
	public final static  String REVOKE_APP ="REVOKE_APP";
	public final static  String REPORT ="REPORT";
	public final static  String UPGRADE ="UPGRADE";
	public final static  String USER_MESSAGE ="USER_MESSAGE";
	public final static  String EMAIL_AUTHENTICATION ="EMAIL_AUTHENTICATION";
	public final static  String NEGETIVE ="NEGETIVE";
	public final static  String POSITIVE ="POSITIVE";
	public final static  String PASSWORD_RECOVERY ="PASSWORD_RECOVERY";
	public final static  String PASSWORD_RESET ="PASSWORD_RESET";
	public final static  String PERMISSIONS_SCANNER ="PERMISSIONS_SCANNER";
	public final static  String SEND_FEEDBACK ="SEND_FEEDBACK";
	public final static  String HIGH_CPU ="HIGH_CPU";
	public final static  String LOW_BATTERY ="LOW_BATTERY";
	public final static  String SHOW_ME ="SHOW_ME";
	public final static  String TOUR ="TOUR";
	public final static  String FAQ ="FAQ";
	public final static  String REVOKE_COMPLETED ="REVOKE_COMPLETED";
	public final static  String RESET_PASSWORD ="RESET_PASSWORD";
	public final static  String SETTINGS ="SETTINGS";
	public final static  String INSTALLATION ="INSTALLATION";
	public final static  String  SHOW_APPS ="SHOW_APPS";
	public final static  String  GOTO_APPS ="GOTO_APPS";
	public final static  String  FROM_APPS ="FROM_APPS";
	public final static  String  FROM_BUBBLE ="FROM_BUBBLE";
	public final static  String SHOW_ALERTS ="SHOW_ALERTS";
	public final static  String RATE_APP ="RATE_APP";
	public final static  String APPLICATION_REVOKED ="APPLICATION_REVOKED";
	public final static  String  SIGN_IN ="SIGN_IN";
	public final static  String  SIGN_UP ="SIGN_UP";
	public final static  String  LOGIN_CANCELED ="LOGIN_CANCELED";
	public final static  String  ABOUT ="ABOUT";
	public final static  String  MOBILE="MOBILE";
	public final static  String WHATS_NEW="WHATS_NEW";
	public final static  String SOCIAL_SERVICE="SOCIAL_SERVICE";
	public final static  String SHOWN="SHOWN";
	public final static  String SWIPED="SWIPED";
	/**
	 * Its value is the empty string rather than its name, the one constant in this block that
	 * breaks the name-equals-value pattern.
	 */
	public final static  String EmptyString="";
	public final static  String NAVIGATION="NAVIGATION";
	public final static  String DASHBOARD="DASHBOARD";
	public final static  String LOGIN="LOGIN";
	public final static  String LAST_USED="LAST_USED";
	public final static  String SHARE="SHARE";
	public final static  String REMOVED="REMOVED";
	public final static  String ADDED="ADDED";
	public final static  String NOTIFICATION="NOTIFICATION";
	public final static  String CANCELED="CANCELED";
	public final static  String DONE="DONE";
	public final static  String ON="ON";
	public final static  String OFF="OFF";
	public final static  String BACK="BACK";
	/**
	 * The MPA_ constants hold short lower-case words that differ from their names. For example,
	 * MPA_ENDED is "end" while ENDED is "ENDED", so the two never compare equal with equals.
	 */
	public final static  String MPA_COMPLETED="completed";
	public final static  String MPA_ENDED="end";
	public final static  String MPA_STARTED="start";
	public final static  String MPA_SHOWN="shown";
	public final static  String MPA_TRUST="trust"; 
	public final static  String MPA_DISTRUST="distrust";
	public final static  String MPA_TRUST_ALL="trust_all";
	public final static  String MPA_DISTRUST_ALL="distrust_all";
	public final static  String MPA_REVOKE_ALL="revoke_all";
	public final static  String MPA_REVOKE="revoke";
	public final static  String MPA_REPORT="report";
	public final static  String MPA_LOGIN="login";
	public final static  String MPA_APP_DETAILS="app_details";
	/**
	 * RATE returns to the upper-case, name-equals-value pattern.
	 */
	public final static  String RATE="RATE";
	/**
	 * These two hold abbreviated values, "mscan" and "bgscan", not their names.
	 */
	public final static  String MANUAL_SCAN="mscan";
	public final static  String BACKGROUND_SCAN="bgscan";
	public final static  String  CUSTOMIZE="CUSTOMIZE";
	/**
	 * The four selection keys, like APPS_SELECTION below, use lower-case values with underscores.
	 */
	public final static  String  SELECT_ONE="select_one";
	public final static  String  UNSELECT_ONE="unselect_one";
	public final static  String  SELECT_ALL="select_all";
	public final static  String  UNSELECT_ALL="unselect_all";
	/**
	 * From here to PRIVACY_POLICY each value again equals its name, with APPS_SELECTION as the
	 * single lower-case exception.
	 */
	public final static  String  RUN_ON_START="RUN_ON_START";
	public final static  String  NOT_SIGNED_TO_SERVICES="NOT_SIGNED_TO_SERVICES";
	public final static  String  APPS_ALERTS="APPS_ALERTS";
	public final static  String  NO_SERVICES_SELECTED="NO_SERVICES_SELECTED";
	public final static  String  SERVICE_SELECTION="SERVICE_SELECTION";
	public final static  String  APPS_SELECTION="apps_selection";
	public final static  String  DISABLE_SERVICE="DISABLE_SERVICE";
	public final static  String  NO_CONNECTIVITY="NO_CONNECTIVITY";
	public final static  String  LOGIN_CHECK="LOGIN_CHECK";
	public final static  String  LOGIN_COOKIE_BUG="LOGIN_COOKIE_BUG";
	public final static  String  CLICK_TO_START="CLICK_TO_START";
	public final static  String  FIRST_SCAN_EVER="FIRST_SCAN_EVER";
	public final static  String  AFTER_LOGIN_MANUAL_SCAN="AFTER_LOGIN_MANUAL_SCAN";
	public final static  String  SYNC_SCAN="SYNC_SCAN";	
	public final static  String CLICKED="CLICKED";
	public final static  String ORIGIN="ORIGIN";
	public final static  String TERMS_OF_USE="TERMS_OF_USE";
	public final static  String PRIVACY_POLICY="PRIVACY_POLICY";
	
	
}
