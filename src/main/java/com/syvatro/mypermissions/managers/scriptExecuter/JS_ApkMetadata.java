/*
 * Groups an APK's install source, version name, checksum, file size and last update time in public
 * mutable fields that one constructor sets together.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public final class JS_ApkMetadata
{
  public String installSource;
  public String versionName;
  public String checksum;
  public long fileSize;
  public long lastUpdateTime;
  
  public JS_ApkMetadata(String installSource, String versionName, String checksum, long fileSize, long lastUpdateTime)
  {
    super();
    this.installSource = installSource;
    this.versionName = versionName;
    this.fileSize = fileSize;
    this.checksum = checksum;
    this.lastUpdateTime = lastUpdateTime;
  }

}
