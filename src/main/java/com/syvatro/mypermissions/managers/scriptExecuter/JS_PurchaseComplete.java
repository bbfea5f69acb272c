/*
 * Carries whether a purchase was already registered; the no-argument constructor leaves it false,
 * and toString shows it as "[true]" or "[false]".
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public final class JS_PurchaseComplete
{
  private boolean alreadyRegistered;

  public JS_PurchaseComplete(boolean alreadyRegistered)
  {
    this.alreadyRegistered = alreadyRegistered;
  }

  public JS_PurchaseComplete()
  {
  }

  @Override
  public String toString()
  {
    return "[" + alreadyRegistered + "]";
  }
  
  public boolean getAlreadyRegistered()
  {
    return this.alreadyRegistered;
  }
}
