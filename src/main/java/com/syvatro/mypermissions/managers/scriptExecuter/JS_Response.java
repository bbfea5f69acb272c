/*
 * An immutable holder that only this package or subclasses can build; headers map each header name
 * to all its values, and the fields are read directly since there are no getters.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import java.util.List;
import java.util.Map;

/**
 * The answer to a request the script sent through JavaApi, handed back to it as JSON: the status
 * code, the response text and the response headers.
 */
public class JS_Response
{
  protected final int status;
  protected final String responseText;
  protected final Map<String, List<String>> headers;

  protected JS_Response(int status, String responseText, Map<String, List<String>> headers)
  {
    this.status = status;
    this.responseText = responseText;
    this.headers = headers;
  }
}
