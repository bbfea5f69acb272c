/*
 * Records why a login failed: reason, service, user id and the JS_Response, each final and set by
 * a protected constructor.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public class JS_LoginFailure
{
  protected final String reason;
  protected final String service;
  protected final String userId;
  protected final JS_Response response;
  
  protected JS_LoginFailure(String reason, String service, String userId, JS_Response response)
  {
    this.reason = reason;
    this.service = service;
    this.userId = userId;
    this.response = response;
  }
}
