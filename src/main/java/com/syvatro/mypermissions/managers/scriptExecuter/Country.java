/*
 * Carries one public country string, the payload of BridgeListener.onCountryReceived.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public class Country
{
  public String country;

}
