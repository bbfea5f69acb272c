/*
 * Runs one script in a Rhino context with the listener exposed to it as JavaApi. Failures, whether
 * thrown by the script or reported back through the listener, are passed to setError, and
 * onScriptExecutionEnded runs afterwards in every case. setBridge must be called before runScript,
 * since the listener is used without a null check.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import com.syvatro.core.utils.AndroidLogger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public final class JavascriptExecuter extends AndroidLogger
{
  private final String script;

  private ScriptListener listener;

  public JavascriptExecuter(String script)
  {
    this.script = script;
  }

  public void setBridge(ScriptListener listener)
  {
    this.listener = listener;
  }

  protected final void runScript()
  {
    long t0 = System.currentTimeMillis();

    try
    {
      org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
      
      // Interpreted mode, no bytecode generation
      cx.setOptimizationLevel(-1);
      
      org.mozilla.javascript.ScriptableObject scope = cx.initStandardObjects();
      
      ScriptableObject.putProperty(scope, "JavaApi", Context.javaToJS(listener, scope));

      logInfo("Execution Result: " + cx.evaluateString(scope, script, "invoke:", 1, null));

      // Errors the script recorded on the listener are rethrown so they take the same path to
      // setError as thrown ones.
      Throwable exception = listener.getException();
      if(exception != null)
      {
        throw exception;
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      listener.setError(e);
    }
    finally
    {
      listener.onScriptExecutionEnded();
      
      org.mozilla.javascript.Context.exit();

      long t2 = System.currentTimeMillis();
      logInfo("Execution + Destroy Duration: " + (t2 - t0));
    }
  }

  public interface ScriptListener
  {

    Throwable getException();

    void onScriptExecutionEnded();

    void setError(Throwable e);
  }
}
