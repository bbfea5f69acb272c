/*
 * Adds nothing to JavascriptCallbackBridgeBase beyond a protected constructor.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public class JavascriptCallbackBridge extends JavascriptCallbackBridgeBase
{
  protected JavascriptCallbackBridge()
  {
  };
}
