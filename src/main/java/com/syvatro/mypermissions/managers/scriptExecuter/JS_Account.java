/*
 * Holds a service key and user ids for one account, plus an icon URL and display name, exposed
 * only through getters.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public final class JS_Account
{
  private String serviceKey;
  
  private String userId;
  
  private String originalUserId;
  
  private String iconUrl;
  
  private String niceName;
  
  public JS_Account(String userId, String serviceKey)
  {
    this.userId = userId;
    this.serviceKey = serviceKey;
  }
  
  public JS_Account()
  {
    
  }
  
  @Override
  public String toString()
  {
    // Gives "[mail, a ==> b]" for serviceKey "mail", originalUserId "a" and userId "b", and
    // "[mail, b]" when originalUserId is null.
    return "[" + this.serviceKey + ", " + (this.originalUserId != null ? this.originalUserId + " ==> " : "") + this.userId + "]";
  }
  
  public String getServiceKey()
  {
    return this.serviceKey;
  }
  
  public String getUserId()
  {
    return this.userId;
  }
  
  public String getOriginalUserId()
  {
    return this.originalUserId;
  }
  
  public String getIconUrl()
  {
    return this.iconUrl;
  }
  
  public String getNiceName()
  {
    return this.niceName;
  }
}
