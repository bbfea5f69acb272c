/*
 * Holds a user's registration state, credentials, serial and activation figures in public fields,
 * and merges newer data into itself through insertData.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import com.syvatro.core.utils.Log;

public class JS_User
{
  public boolean alreadyRegistered;
  
  public Integer activationsLeft;

  public Long earliestExpirationMillis;
  
  public String password;

  public String serial;

  public String email;
  
  public String previousUdid;
  
  public Long activationStartDate;  

  public JS_User()
  {
    
  }

  public JS_User(String email, String password)
  {
    this.email = email;
    this.password = password;
    
  }
  
  /**
   * Copies only non-null fields from user; email, password and activationStartDate are never
   * copied, and alreadyRegistered is copied only when true, so it can change from false to true
   * but never back. A null user is logged and ignored.
   */
  public void insertData(JS_User user)
  {
    if (user == null)
    {
      Log.d(JS_User.class.getSimpleName(), "There is no user data");
      return;
    }
    
    if(user.activationsLeft != null)
    {
      this.activationsLeft = user.activationsLeft;
    }
    
    if(user.earliestExpirationMillis != null)
    {
      this.earliestExpirationMillis = user.earliestExpirationMillis;
    }
    
    if(user.serial != null)
    {
      this.serial = user.serial;  
    }
    
    if(user.previousUdid != null)
    {
      this.previousUdid = user.previousUdid;
    }
    
    if(user.alreadyRegistered)
    {
      this.alreadyRegistered = user.alreadyRegistered;
    }
  }
}
