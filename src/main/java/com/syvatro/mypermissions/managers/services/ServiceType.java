/*
 * Maps each supported account service to a fixed string key, a display name and the drawable
 * resources used for its picker icon, mask, notification icons and scan animation. Callers turn a
 * stored key back into a constant with getServiceTypeByKey. getAllServices renders every key as a
 * quoted, comma-separated list. All data is fixed when the constants are built. The only runtime
 * choice is which notification icon to return for the device's API level.
 */
package com.syvatro.mypermissions.managers.services;

import android.os.Build;

import com.syvatro.core.R;

public enum ServiceType {
    Android    ("android", "Android",        R.drawable.v4_ic_service__android,     R.drawable.v4_ic_service_mask__android,     R.drawable.v4_ic_notification_android,       R.drawable.v4_ic_notification_login_expired__android,       R.drawable.android),
    Facebook   ("facebook", "Facebook",      R.drawable.ic_service_picker_facebook, R.drawable.v4_ic_service_mask__facebook,    R.drawable.v4_ic_notification_facebook,      R.drawable.v4_ic_notification_login_expired__facebook,      R.drawable.facebook_icon),
    Twitter    ("twitter", "Twitter",        R.drawable.ic_service_picker_twitter,  R.drawable.v4_ic_service_mask__twitter,     R.drawable.v4_ic_notification_twitter,       R.drawable.v4_ic_notification_login_expired__twitter,       R.drawable.twitter_icon),
    Google     ("google", "Google",          R.drawable.ic_service_picker_google,   R.drawable.v4_ic_service_mask__google,      R.drawable.v4_ic_notification_google_plus,   R.drawable.v4_ic_notification_login_expired__google,      R.drawable.google_plus_icon),
    Yahoo      ("yahoo", "Yahoo",            R.drawable.ic_service_picker_yahoo,    R.drawable.v4_ic_service_mask__yahoo,       R.drawable.v4_ic_notification_yahoo,         R.drawable.v4_ic_notification_login_expired__yahoo,       R.drawable.yahoo_icon),
    /**
     * This constant reuses the picker, notification and scan icons of the constant above it. It
     * differs only in key, display name, mask and login-expired icon.
     */
    YahooJapan ("yahoojapan", "Yahoo! Japan",R.drawable.ic_service_picker_yahoo,    R.drawable.v4_ic_service_mask__yahoo_japan, R.drawable.v4_ic_notification_yahoo,         R.drawable.v4_ic_notification_login_expired__yahoo_japan, R.drawable.yahoo_icon),
    Dropbox    ("dropbox", "Dropbox",        R.drawable.ic_service_picker_dropbox,  R.drawable.v4_ic_service_mask__dropbox,     R.drawable.v4_ic_notification_dropbox,       R.drawable.v4_ic_notification_login_expired__dropbox,       R.drawable.dropbox),
    Instagram  ("instagram", "Instagram",    R.drawable.ic_service_picker_instagram,R.drawable.v4_ic_service_mask__instagram,   R.drawable.v4_ic_notification_instagram,     R.drawable.v4_ic_notification_login_expired__instagram,     R.drawable.service_icon_instagram);

    /**
     * The key is matched by getServiceTypeByKey and quoted by getAllServices. Each constant's key
     * is distinct, so a lookup can match at most one constant.
     */
    private final String key;
    private final String displayName;
	private final int    serviceIcon;
    private final int    maskIcon;
    private final int    serviceNotificationIcon;
    /**
     * Filled by each constant with its login-expired drawable, and returned instead of
     * serviceNotificationIcon on devices below LOLLIPOP.
     */
    private final int    serviceNotificationOldAndroidIcon;
    private final int    scanAnimIcon;

    ServiceType(String key, String displayName, int serviceIcon, int maskIcon, int serviceNotificationIcon, int serviceNotificationOldAndroidIcon, int scanAnimIcon) {
        this.key = key;
        this.displayName = displayName;
		this.serviceIcon = serviceIcon;
        this.maskIcon = maskIcon;
        this.serviceNotificationIcon = serviceNotificationIcon;
        this.serviceNotificationOldAndroidIcon = serviceNotificationOldAndroidIcon;
        this.scanAnimIcon = scanAnimIcon;
    }


    /**
     * Runs a linear search over values() with an exact, case-sensitive equals on the key. For
     * example, "dropbox" gives Dropbox, but "Dropbox" matches nothing. A null or unknown key
     * reaches the throw instead of returning null, so callers must handle
     * EnumConstantNotPresentException.
     */
    public static ServiceType getServiceTypeByKey(String key){
        for(ServiceType type : ServiceType.values()){
            if (type.getKey().equals(key)){
                return type;
            }
        }

        throw new EnumConstantNotPresentException(ServiceType.class, key);
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getServiceIcon() {
        return serviceIcon;
    }

    public int getMaskIcon() {
        return maskIcon;
    }

    public int getScanAnimIcon() {
        return scanAnimIcon;
    }

    /**
     * Chosen on each call from the running device's SDK level: below LOLLIPOP it returns the
     * old-Android drawable, otherwise the regular notification drawable.
     */
    public int getServiceNotificationIcon() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return serviceNotificationOldAndroidIcon;
        return serviceNotificationIcon;
    }

    /**
     * Wraps each key in single quotes and appends a comma, giving
     * 'android','facebook',…,'instagram', and then deleteCharAt drops the last comma. The enum
     * always has constants, so there is always a trailing comma to remove.
     */
    public static String getAllServices(){
        StringBuilder result = new StringBuilder("");
        for (ServiceType type : ServiceType.values()) {
            result.append("'");
            result.append(type.getKey());
            result.append("'");
            result.append(",");
        }
        result.deleteCharAt(result.length()-1);
        return result.toString();
    }
}
