/*
 * Supplies an empty body for every BridgeListener method, so a subclass overrides only the
 * callbacks it needs. Being abstract with no abstract methods, it cannot be created directly and
 * must be extended.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import com.syvatro.mypermissions.consts.NetworkError;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public abstract class BridgeListenerImpl implements BridgeListener
{
  
  @Override
  public void onUserHeartbeatCompleted(Integer statusCode, JS_User user) {}
  
  @Override
  public void onUserRegistrationCompleted(Integer statusCode, JS_User user) {}
  
  @Override
  public void onUserLoginCompleted(Integer statusCode, JS_User user) {}
  
  @Override
  public void onUserUnlinkCompleted(Integer statusCode) {}
  
  @Override
  public void onScanCompleted() {}
  
  @Override
  public void onHikariValidateTokenCompleted(Integer statusCode) {}
  
  @Override
  public void onPartnerValidateTokenCompleted(Integer statusCode) {}
  
  @Override
  public void onHikariUnlinkCompleted(Integer statusCode) {}
  
  @Override
  public void onHikariHeartbeatCompleted(Integer statusCode, JS_User user) {}
  
  @Override
  public void onHikariLoginCompleted(Integer statusCode, JS_User user) {}
  
  @Override
  public void onHikariRegisterCompleted(Integer statusCode, JS_User user) {}
  
  @Override
  public void onReportCompleted(String data) {}
  
  @Override
  public void onRecordPurchaseCompleted(Integer statusCode, JS_PurchaseComplete purchaseComplete) {}
  
  @Override
  public void onAccountScanned(DB_Account account) {}
  
  @Override
  public void onAccountScanFailed(DB_Account account) {};
  
  /**
   * Throwables passed here are discarded unless a subclass overrides this method.
   */
  @Override
  public void onError(Throwable e) {}
  
  @Override
  public void onExternalPurchaseRecordingCompleted(Integer externalPurchaseRecordingHttpCode) 
  {
  }
  
  @Override
  public void onHikariSessionImported(String displayValue) {}
  
  @Override
  public void onCountryReceived(Integer statusCode, Country country) {}
  
  /**
   * Does nothing by default, so no APK request is sent unless a subclass overrides it.
   */
  @Override
  public void sendApkRequest(String fileUrl, HttpRequest httpRequest) {}
  
  @Override
  public void apkCrowdsourcingOfferCompleted() {}
  
  @Override
  public void noApkOffersAccepted() {}
  
  @Override
  public void onRevokeCompleted() {}
  
  @Override
  public void onRevokeCancelled() {}
  
  @Override
  public void onRevokingApp(DB_App currentApp) {}

  /**
   * A login request reaching a listener that does not override this is ignored.
   */
  @Override
  public void onLoginRequested(ScriptManager.LoginParams loginParams) {}
  
  @Override
  public void onAccountLoginCompleted(DB_Account account) {}

  /**
   * Login failures are ignored by default.
   */
  @Override
  public void onLoginFailed(NetworkError error) {}

  @Override
  public void onAppRevokeFailed(DB_App currentApp, String reason) {}

  /**
   * Defaults to false, so a listener that does not override this answers no whenever asked whether
   * the next app may be revoked.
   */
  @Override
  public boolean canRevokeNextApp()
  {
    return false;
  }

  /**
   * Remaining-time updates are ignored by default; a subclass that shows progress must override
   * this.
   */
  @Override
  public void updateRevokeRemainingTime(int remainingTime)
  {
  }

  @Override
  public void onAppRevokeCompleted(DB_App oldApp)
  {
  }

  @Override
  public void onAppUpgradeIsMandatory()
  {
  }
  
}
