/*
 * Wraps one final app id behind a private constructor.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public class JS_AppId
{
  public final String appId;

  private JS_AppId(String appId)
  {
    this.appId = appId;
  }  
}
