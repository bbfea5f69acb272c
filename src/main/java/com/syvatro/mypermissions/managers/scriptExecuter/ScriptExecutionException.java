/*
 * A checked exception whose four constructors pass message and cause straight to Exception;
 * serialVersionUID keeps its serialized form stable.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public class ScriptExecutionException extends Exception
{

  private static final long serialVersionUID = 5480160346427219193L;

  public ScriptExecutionException()
  {
  }

  public ScriptExecutionException(String detailMessage, Throwable throwable)
  {
    super(detailMessage, throwable);
  }

  public ScriptExecutionException(String detailMessage)
  {
    super(detailMessage);
  }

  public ScriptExecutionException(Throwable throwable)
  {
    super(throwable);
  }

}
