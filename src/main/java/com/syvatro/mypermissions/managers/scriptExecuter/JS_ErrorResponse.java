/*
 * Extends JS_Response with an exception name and message, all set once through a protected
 * constructor that passes status, message and headers to the parent.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import java.util.List;
import java.util.Map;

public class JS_ErrorResponse extends JS_Response
{
  protected final String exception;
  protected final String exceptionMessage;
  
  protected JS_ErrorResponse(int status, String statusMessage, Map<String, List<String>> headers, String exception, String exceptionMessage)
  {
    super(status, statusMessage, headers);
    
    this.exception = exception;
    this.exceptionMessage = exceptionMessage;
  }
}
