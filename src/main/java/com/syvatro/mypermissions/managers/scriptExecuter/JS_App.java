/*
 * Describes one app, either empty or read from the device through PackageManager. The PackageInfo
 * constructor sets the package id, version, APK size and system flag; the PackageManager
 * constructor chains to it, then adds a display label, enabled state and requested permissions.
 * Only the risk level has a setter.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

import java.io.File;
import java.util.HashMap;

public final class JS_App
{
  private String serviceKey;
  
  private String userId;
  
  private String appId;
  
  private String name;
  
  // If the app is installed
  private int version = -1;
  
  private String iconUrl;
  
  private float rating;
  
  private String description;
  
  private String storeCategory;
  
  /**
   * Stays -1 until setNormalizedRiskLevel is called.
   */
  private float mpNormalizedRiskLevel = -1f;

  private DB_App.AlternativeApp[] alternatives = new DB_App.AlternativeApp[0];

  /**
   * Null unless the PackageManager constructor ran; then it has one key, "scanned", mapped to the
   * requested permissions.
   */
  private HashMap<String, String[]> permissions = null;

  private String[] newPermissions = new String[0];
  
  // This variable will hold a true value if the app is a system app.
  private boolean isSystemApp;
  
  // If the app is installed. this will document the apk file size
  private long apkFileSize;
  
  // If the app is installed.
  private boolean enabled;
  
  public JS_App()
  {
    
  }
  
  // Constructor to create an app from APK
  public JS_App(PackageInfo packageInfo)
  {
    // FLAG_SYSTEM is bit 0 of the flags, so comparing the masked value with 1 tests exactly that
    // bit.
    this.isSystemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
    this.appId = packageInfo.packageName;
    // A negative versionCode is clamped to 0, so the -1 default survives only on apps built with
    // the empty constructor.
    this.version = packageInfo.versionCode >= 0 ? packageInfo.versionCode: 0;
    this.apkFileSize = new File(packageInfo.applicationInfo.publicSourceDir).length();
  }
  
  // If an app id is given, then this constructor will try to find it using the PackageManager
  public JS_App(PackageManager packageManager, String appId) throws NameNotFoundException
  {
    // A package that is not installed throws NameNotFoundException here, before any field below is
    // set.
    this(packageManager.getPackageInfo(appId, PackageManager.GET_META_DATA));
    
    PackageInfo packageInfo = packageManager.getPackageInfo(appId, PackageManager.GET_META_DATA);
    String name;
    try
    {
      // Any exception while reading labels, including a lookup failure in getAppNameFromActivity,
      // leaves the name as "Unknown".
      name = packageInfo.applicationInfo.loadLabel(packageManager).toString();  
      
      // Fall back to an activity label when the app label is just the package name
      if (name.equals(packageInfo.packageName))
      {
        name = this.getAppNameFromActivity(packageManager, appId);
      }
    } catch (Exception e)
    {
      e.printStackTrace();
      name = "Unknown";
    }
    
    this.name = name;
    this.isSystemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
    // requestedPermissions is only filled when GET_PERMISSIONS is passed, hence this separate
    // lookup; a null array becomes empty.
    PackageInfo rp = packageManager.getPackageInfo(appId, PackageManager.GET_PERMISSIONS);
    String[] permissions = rp.requestedPermissions == null ? new String[0] : rp.requestedPermissions;
    this.enabled = rp.applicationInfo.enabled;
    this.permissions = new HashMap<String, String[]>();
    this.permissions.put("scanned", permissions);
  }
  
  /**
   * Returns the first activity label that differs from appId; with no activities, or when every
   * label equals appId, appId itself is returned. For appId "x.y" with labels "x.y" then "Notes",
   * the result is "Notes".
   */
  private String getAppNameFromActivity(PackageManager packageManager, String appId) throws NameNotFoundException
  {
    String name = appId;
    
    PackageManager pm = packageManager;
    PackageInfo packageInfo = pm.getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
    ActivityInfo[] activities = packageInfo.activities;
    
    if (activities == null)
      return name;
    
    for (ActivityInfo activity : activities)
    {
      String activityName = activity.loadLabel(packageManager).toString();
      if (!activityName.equals(appId))
      {
        name = activityName;
        break;
      }
    }
    
    return name;
  }
  
  @Override
  public String toString()
  {
    return "[" + this.name + ", " + this.appId + "]";
  }
  
  public String getServiceKey()
  {
    return this.serviceKey;
  }
  
  public String getUserId()
  {
    return this.userId;
  }

  public String getAppId()
  {
    return this.appId;
  }

  public String getName()
  {
    return this.name;
  }

  public int getVersion()
  {
    return this.version;
  }
  
  public String getIconUrl()
  {
    if("android".equals(serviceKey))
    {
     return "android://" + appId;
    }
    return this.iconUrl;
  }
  
  public float getRating()
  {
    return this.rating;
  }
  
  public String getDescription()
  {
    return this.description;
  }
  
  public String getStoreCategory()
  {
    return this.storeCategory;
  }

  /**
   * Alternatives, permissions and new permissions are returned without copying, so a caller's
   * changes show in this object.
   */
  public DB_App.AlternativeApp[] getAlternatives()
  {
    return alternatives;
  }

  public HashMap<String, String[]> getPermissions()
  {
    return permissions;
  }

  public String[] getNewPermissions()
  {
    return newPermissions;
  }

  public boolean isSystemApp()
  {
    return isSystemApp;
  }

  public float getNormalizedRiskLevel()
  {
    return mpNormalizedRiskLevel;
  }
  
  /**
   * A null argument throws NullPointerException when unboxed into the float field.
   */
  public void setNormalizedRiskLevel(Float normalizedRiskLevel)
  {
    this.mpNormalizedRiskLevel = normalizedRiskLevel;
  }

  public long getApkFileSize()
  {
    return apkFileSize;
  }

  public void fixIconUrlBug()
  {
    if (alternatives == null)
      return;
      
    for (DB_App.AlternativeApp app : alternatives)
    {
      app.fixIconUrlBug();
    }
  }
  
}
