/*
 * Declares the callbacks through which results of scans, logins, token checks, heartbeats,
 * registrations, purchases, reports and app revocations are delivered, most as an Integer status
 * code with an optional result object. Besides these notifications it carries two requests back to
 * the implementer: sendApkRequest, which hands over a URL with an HttpRequest, and
 * canRevokeNextApp, which asks for a yes or no.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import com.syvatro.mypermissions.consts.NetworkError;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public interface BridgeListener
{

  void onScanCompleted();

  /**
   * Status codes here and below are boxed Integer values, so implementations should allow for
   * null.
   */
  void onCountryReceived(Integer statusCode, Country country);

  void onHikariValidateTokenCompleted(Integer statusCode);

  void onPartnerValidateTokenCompleted(Integer statusCode);

  void onHikariUnlinkCompleted(Integer statusCode);

  void onHikariHeartbeatCompleted(Integer statusCode, JS_User user);

  void onHikariRegisterCompleted(Integer statusCode, JS_User user);

  void onReportCompleted(String data);

  void onAccountScanned(DB_Account account);
  
  void onAccountScanFailed(DB_Account account);

  void onUserUnlinkCompleted(Integer statusCode);

  void onRecordPurchaseCompleted(Integer statusCode, JS_PurchaseComplete purchaseComplete);

  void apkCrowdsourcingOfferCompleted();

  void noApkOffersAccepted();

  void onRevokeCompleted();

  void onRevokeCancelled();

  void onRevokingApp(DB_App currentApp);

  void onHikariLoginCompleted(Integer statusCode, JS_User user);

  void onUserHeartbeatCompleted(Integer statusCode, JS_User user);

  void onUserRegistrationCompleted(Integer statusCode, JS_User user);

  void onExternalPurchaseRecordingCompleted(Integer externalPurchaseRecordingHttpCode);

  void onLoginRequested(ScriptManager.LoginParams loginRequestParams);

  void onUserLoginCompleted(Integer statusCode, JS_User user);

  void onAccountLoginCompleted(DB_Account account);
  
  void onLoginFailed(NetworkError error);

  void onAppRevokeFailed(DB_App currentApp, String reason);

  void onError(Throwable e);

  void sendApkRequest(String fileUrl, HttpRequest httpRequest);

  void onHikariSessionImported(String displayValue);

  /**
   * The only method here that returns a value, so an implementer answers whether revoking may go
   * on.
   */
  boolean canRevokeNextApp();

  void updateRevokeRemainingTime(int remainingTime);

  void onAppRevokeCompleted(DB_App oldApp);

  void onAppUpgradeIsMandatory();

}
