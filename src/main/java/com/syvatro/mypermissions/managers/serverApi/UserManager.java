/*
 * Sends a signed-in user's account, purchase, device and app-trust actions to a remote server API,
 * building each form-encoded request body by hand and handing it to HttpManager. Both
 * collaborators are looked up in init, so init must run before any request method. Most methods
 * first read the session id from MyPreferencesManager and, when it is null, show a debug toast and
 * send nothing. Some success or failure callbacks write back into preferences (cleared session,
 * share URL, pro status, GCM flag, pending receipt, cached responses) or pass results to
 * SocialNetworksManager and AppsUpdateManager. Requests go out by one of several HttpManager
 * paths: plain async, async with retry, sync queue (with or without retry) or high priority with a
 * cached response.
 */
package com.syvatro.mypermissions.managers.serverApi;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.syvatro.core.BaseManager;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.billing.Inventory;
import com.syvatro.mypermissions.managers.billing.PlayStoreBillingManager_V3;
import com.syvatro.mypermissions.managers.billing.Purchase;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.HttpManager.HttpRequest;
import com.syvatro.mypermissions.managers.HttpManager.HttpResponseListener;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;
import com.syvatro.mypermissions.managers.socialService.ServiceState;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialAppTools;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.managers.AppsUpdateManager;
import com.syvatro.mypermissions.v3.scanners.ServiceScanner.AppToUpdate;

import java.net.URLEncoder;

/**
 * Communicates all the actions that happen in relation to a user 
 * (sign up, anonymous or not etc)
 */
public final class UserManager extends BaseManager
{
	/**
	 * Every request in this class goes through this field; it stays null until init runs.
	 */
	private HttpManager httpManager;
	/**
	 * Source of the session and installation ids, and the place where server results and cached
	 * responses are stored.
	 */
	private MyPreferencesManager preferencesManager;

	public UserManager()
	{
		// Default constructor
	}
	
	/**
	 * The constructor does nothing, so the two fields are set only here by looking up the sibling
	 * managers; calling a request method before init would dereference null.
	 */
	@Override
	protected void init()
	{
		httpManager	= getManager(HttpManager.class);
		preferencesManager = getManager(MyPreferencesManager.class);
	}
	
	//***************************************************************************************************************************************
	// ***************************************************  Public Functions  ****************************************************************
	// **************************************************************************************************************************************
	protected String getSessionId()
	{
		// May return null when no user has signed in; most methods below check this before
		// building a request.
		return preferencesManager.getSessionId();
	}
	
	//***************************************************************************************************************************************
	public void requestPasswordRecovery (String email)
	{
		//Composing body
    	String emailParam	= "email="+URLEncoder.encode(email);
    	// The body is just the encoded email, so characters such as & or = inside the address
    	// cannot split the form into extra fields.
    	String type 		= emailParam;
		String url			= "/api/v1/mobile/forgotpassword";
		
		// The caller gets no callback; success and failure are only logged.
		httpManager.executeRequestAsync("POST", url, type, new ServerResponseListener()
		{
			@Override
			protected void processServerResponseOk(GeneralResponseBean response)
			{
				logInfo("Password recovery sent!");
			}
			
			@Override
			public void onOperationFailed (HttpRequest request, Exception e)
			{
				logInfo("Password recovery failes!");
			}
		});
	}

	//***************************************************************************************************************************************
	public final void signUpUser (String email, String password, final HttpResponseListener handle)
	{
		//Composing body
		final String amp	= "&";
    	// Email and password are URL-encoded; the installation id and platform are appended as
    	// they are.
    	String emailParam	= "email="+URLEncoder.encode(email);
    	String passParam 	= "password="+URLEncoder.encode(password);
    	String udidParam 	= "udid="+preferencesManager.getInstallationId();
    	String platform		= "platform=android";
    	
    	// The values are joined in the order email, password, udid, platform.
    	String body			= (emailParam+amp+passParam+amp+udidParam+amp+platform);
    	String url			= "/api/v1/mobile/signup";
		
		// The caller's handle receives the raw server response directly, with no local state
		// changed here.
		httpManager.executeRequestAsync("POST", url, body, handle);
	}

	//***************************************************************************************************************************************
	public final void signInUser (String email, String password, final HttpResponseListener handle)
	{
		//Composing body
		final String amp	= "&";
    	String emailParam	= "email="+URLEncoder.encode(email);
    	String passParam 	= "password="+URLEncoder.encode(password);
    	String udidParam 	= "udid="+preferencesManager.getInstallationId();
    	String platform		= "platform=android";
    	
    	String body			= (emailParam+amp+passParam+amp+udidParam+amp+platform);
    	String url			= "/api/v1/mobile/signin";
		
		httpManager.executeRequestAsync("POST", url, body, handle);
	}

	//***************************************************************************************************************************************
	public final void isAuthenticated (final HttpResponseListener handle)
	{
		//Composing body
		String sessionParam	= "session="+preferencesManager.getSessionId();
		// The session id is not checked for null here; Java concatenation would then send the
		// literal text session=null.
		String url			= "/api/v1/mobile/isverified";
		
		httpManager.executeRequestAsync("POST", url, sessionParam, handle);
	}

	//***************************************************************************************************************************************
	public final void resendVerificationMail (final HttpResponseListener handle)
	{
		//Composing body
		String sessionParam	= "session="+preferencesManager.getSessionId();
		String url			= "/api/v1/mobile/resendverificationemail";
		
		httpManager.executeRequestAsync("POST", url, sessionParam, handle);
	}
	
	public void resetPassword (String guid, String newPassword, final HttpResponseListener handle)
	{
		//Composing body
		final String amp	= "&";
		// The token is inserted without encoding, while the new password is encoded.
		String passTokenParam = "passwordtoken="+guid;
		String passwordParam  = "password="+URLEncoder.encode(newPassword);
		String body  = passTokenParam + amp + passwordParam;
		String url	 = "/api/v1/mobile/resetpassword";
		
		httpManager.executeRequestAsync("POST", url, body, handle);
	}
	
	/**
	 * Resolves a two-letter country code in three steps: the telephony network country, then the
	 * SIM country, then the country of the app's current locale.
	 */
	public void getAppType (final ServerResponseListener handle)
	{
		String countryCodeStr = getCountryFromSim();
		// Only null triggers the second lookup; an empty string from the first lookup skips it and
		// goes straight to the locale fallback.
		if (countryCodeStr == null)
		{
			countryCodeStr = getCountryFromNetwork();
		}
		
		//check for null or empty
		if (countryCodeStr == null || countryCodeStr.length() == 0)
		{
			// The locale fallback covers both null and empty results from the telephony lookups.
			countryCodeStr = application.getResources().getConfiguration().locale.getCountry();
		}
			
		//Composing body
		String sessionParam	= "locale="+countryCodeStr;
		if (countryCodeStr == null)
		{
			sessionParam	= "";
		}
		
		String url = "/api/v1/mobile/getapptype";
		
		// Unlike most calls here, this one goes through the sync queue with retry instead of a
		// plain async request.
		httpManager.addRequestToSyncQueueWithRetry("POST", url, sessionParam, handle);
	}

    //***************************************************************************************************************************************
	private String getCountryFromSim() 
	{
    	String codeStr = null;
        try 
        {        	
            TelephonyManager telephonyManager = 
            		(TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
            // Despite the method name, this reads the network country ISO. A missing telephony
            // service or any other exception is logged, and null is returned.
            codeStr = telephonyManager.getNetworkCountryIso(); 
        }
        catch(Exception e) 
        {
        	logError("Could not get locale from sim...",e);
        }
        
        return codeStr;
	}
    
    //***************************************************************************************************************************************
	private String getCountryFromNetwork() 
	{
		//Trying to get the country
		String codeStr = null;
		try 
		{        	
			TelephonyManager telephonyManager = 
				(TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
			// Despite the method name, this reads the SIM country ISO; on failure it logs and
			// returns null just like the other lookup.
			codeStr = telephonyManager.getSimCountryIso(); 
		}
		catch(Exception e) 
		{
			logError("Could not get locale from sim...",e);
		}
	    
		return codeStr;
	}

	public void emailVerificationCompleted (String emailToken, final HttpResponseListener handle)
	{
		//Composing body
		String emailTokenParam	= "emailtoken="+emailToken;
		// The email token is appended without URL encoding.
		String url			= "/api/v1/mobile/closesignupcycle";
		
		httpManager.executeRequestAsync("POST", url, emailTokenParam, handle);
	}
	
	//***************************************************************************************************************************************
	public void setGCM_Id (String gcmRegistrationKey)
	{
		String sessionId = getSessionId();
		// Both a missing session and the literal string "null" count as no session, and nothing is
		// sent.
		if (sessionId == null)
		{
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		else if (sessionId.equals("null"))
		{
			
			application.toastDebug("Session == NULL !!!");
			return;
		}
		
		//Composing body
		String sessionParam	= "session="+preferencesManager.getSessionId();
		String gcmRegIdParam = "regid="+gcmRegistrationKey;
		String platformParam = "platform=android";
		String body			= sessionParam+"&"+gcmRegIdParam+"&"+platformParam;
		String url			= "/api/v1/mobile/setregid";
		
		httpManager.executeRequestAsyncWithRetry("POST", url, body, new ServerResponseListener()
		{
			@Override
			public void onOperationFailed(HttpRequest request, Exception e)
			{
				logWarning("Failed to set GCM Reg id to server!");
			}
			
			@Override
			protected void processServerResponseOk(GeneralResponseBean response)
			{
				// The registration flag is set only after the server accepts the id; on failure it
				// is left unchanged and only a warning is logged.
				preferencesManager.completedServerGCM_Registration(true);
			}
		});
	}

	//***************************************************************************************************************************************
	final public void getServiceState (SocialService service, HttpResponseListener handle)
	{
		//Composing body
		String sessionParam	= "session="+preferencesManager.getSessionId();
		// The service is identified to the server by its key; neither this value nor the session
		// is encoded.
		String  serviceParam = "service="+service.getKey();
		String body			= sessionParam+"&"+serviceParam;
		String url			= "/api/v1/mobile/getservicestate";
		
		//Sending request
		httpManager.executeRequestAsync("POST", url, body, handle);
	}
	
	//***************************************************************************************************************************************
	final public void assignService (final SocialService service)
	{
		//Composing body
		String sessionParam	= "session="+preferencesManager.getSessionId();
		String serviceParam	= "service="+service.getKey();
		String body			= sessionParam+"&"+serviceParam;
		// Fire-and-forget: the success handler is empty and a failure is only logged, so no local
		// state changes.
		String url			= "/api/v1/mobile/assignservice";
		
		//Sending request
		httpManager.executeRequestAsyncWithRetry("POST", url, body, new ServerResponseListener()
		{
			
			@Override
			public void onOperationFailed(HttpRequest request, Exception e)
			{
				logWarning("Failed assigning service to server");
			}
			
			@Override
			protected void processServerResponseOk(GeneralResponseBean response)
			{
			}
		});
	}
	
	//***************************************************************************************************************************************
	public void serviceShared (final SocialService service)
	{
		//Composing body
		String sessionParam	= "session="+preferencesManager.getSessionId();
		String serviceParam	= "service="+service.getKey();
		String body			= sessionParam+"&"+serviceParam;
		String url			= "/api/v1/mobile/usershared";
		
		//Sending request
		httpManager.executeRequestAsyncWithRetry("POST", url, body, new ServerResponseListener()
		{
			@Override
			protected void processServerResponseOk(GeneralResponseBean response)
			{
				logInfo("Notified server that service '"+service+"' was shared");
				// The service is marked Unlocked locally only after the server acknowledges the
				// share; a failure leaves its state as it was.
				getManager(SocialNetworksManager.class).setServiceState(service, ServiceState.Unlocked);
			}
			
			@Override
			public void onOperationFailed(HttpRequest request, Exception e)
			{
				logWarning("Failed to report user shared to server!");
			}
		});
	}
	
	//***************************************************************************************************************************************
	public void getShareId(ServerResponseListener main)
	{
		//Composing body
		String sessionParam	= "session="+getSessionId();
		// The wrapper stores the returned share URL in preferences before calling
		// super.processServerResponseOk, so the stored URL is in place before the base listener
		// built with main runs.
		String url			= "/api/v1/mobile/gensenderid";
		
		//Extracting data to cache
		ServerResponseListener listener = new ServerResponseListener(main)
		{
			
			@Override
			public void onOperationFailed(HttpRequest request, Exception e)
			{
				// Adds nothing of its own and defers entirely to the base listener.
				super.onOperationFailed(request, e);
			}
			
			@Override
			protected void processServerResponseOk(GeneralResponseBean response)
			{
				preferencesManager.setShareUrl(response.getShareUrl());
				super.processServerResponseOk(response);
			}
		};
		
		httpManager.executeRequestAsyncWithRetry("POST", url, sessionParam, listener);
	}
	
	//***************************************************************************************************************************************
	public void setItemPurchased (final Purchase purchase)
	{
		//Composing body
		String sessionParam	= "session="+getSessionId();
		// The product's app key and the purchase receipt are sent as they are, without encoding.
		String productId	= "product_identifier="+purchase.getProduct().getAppKey();
		String receipt		= "receipt="+purchase.getReceipt();
		String body			= sessionParam+"&"+productId+"&"+receipt;
		String url			= "/api/v1/mobile/payment";
		
		//Sending request
		httpManager.executeRequestAsyncWithRetry("POST", url, body, new ServerResponseListener()
		{
			
			@Override
			protected void processServerResponseOk(GeneralResponseBean response)
			{
				logInfo("Notified server of purchase: "+purchase);
			}
			
			@Override
			public void onOperationFailed(HttpRequest request, Exception e)
			{
				// On failure, the receipt is recorded in preferences through
				// needToSetItemPurchased in addition to the warning.
				preferencesManager.needToSetItemPurchased(purchase.getReceipt());
				logWarning("Failed to report payment to server!");
			}
		});
	}
	
	//***************************************************************************************************************************************
	public void sendInventoryToServer (Inventory inventory)
	{
		//Composing body
		PlayStoreBillingManager_V3.Products[] iabProducts = inventory.getAllProductIds();
		// Stays empty when there are no products outside debug or staging runs, so the body then
		// carries an empty purchase_ids= field.
		String itemsPurchased	= "";
		// With no products, debug and staging runs send the stored debug purchase key instead of
		// an empty list.
		if (iabProducts.length == 0)
		{
			//no products purchased
			if (managerDelegator.isDebugRunning() || managerDelegator.isStaging())
			{
				itemsPurchased = preferencesManager.getDebugPurchaseKey();
			}
		}
		else 
		{
			//first item without any leading comma
			itemsPurchased = iabProducts [0].getAppKey();			
			// Joins the keys with commas and no trailing separator; for example, keys a, b and c
			// give a,b,c.
			for (int i=1; i<iabProducts.length; i++)
			{
				//rest of items come after a comma
				itemsPurchased += ","+iabProducts [i].getAppKey();
			}
		}
		//Composing body
		String sessionParam	= "session="+getSessionId();
		String purchaseIds	= "purchase_ids="+itemsPurchased;
		String body			= sessionParam+"&"+purchaseIds;
		String url			= "/api/v1/mobile/updateinventory";
		
		// The body is already built when this check runs; without a session, nothing is sent and
		// no callback fires.
		if (getSessionId() == null)
		{
			//No user yet
			return;
		}
		
		//Sending request
		httpManager.executeRequestAsyncWithRetry("POST", url, body, new ServerResponseListener()
		{
			@Override
			public void onOperationFailed(HttpRequest request, Exception e)
			{
				logWarning("Failed to update inventory to server!");
			}
			
			@Override
			protected void processServerResponseOk(GeneralResponseBean response)
			{
				logInfo("Update inventory on server.");
			}
		});
	}

	//***************************************************************************************************************************************
	final public void deleteUser ()	{
		
		//Verify Session
		String sessionId = getSessionId();
		// Only null is checked here, unlike setGCM_Id, which also rejects the string "null".
		if( sessionId == null) {
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		
		//Composing body
		String sessionParam	= "session="+sessionId;
		String body			= sessionParam;
		String url			= "/api/v1/mobile/removeuser";
		
		httpManager.executeRequestAsync("POST", url, body, 
				new ServerResponseListener(){

			@Override
			public void onOperationFailed(HttpRequest request, Exception e) {
				application.toastDebug("User Removed - Failed");
			}

			@Override
			protected void processServerResponseOk(GeneralResponseBean response) {
				// On success the stored session is cleared, so later session-checked calls return
				// early until a new session is stored.
				preferencesManager.setSessionId(null);
				application.toastDebug("User Removed - Success");
			}
			
		});
		
	}

	//***************************************************************************************************************************************
	public void trustApplication(SocialAppBean[] appBeans, boolean trusted, ServerResponseListener handler)	{
		
		//Verify Session
		String sessionId = getSessionId();
		if( sessionId == null) {
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		
		//Composing body
		try {
			// Everything is inside the try, so any exception from building the body or queuing the
			// request is logged and the method returns normally.
			String appListString = SocialAppTools.getAppsIdsAsGroupsString(appBeans, false);
			String sessionParam  = "session="+sessionId;
			String dataParam 	 = "data="+appListString;
			// Sends the inverse of trusted; for example, trusted=true gives untrust_app=false.
			String untrustApp	 = "untrust_app="+(!trusted ? true : false);
			// The app type comes from the first bean only; an empty array throws here and ends in
			// the catch below, so nothing is sent.
			String appType		 = "app_type="+appBeans[0].getServiceKey();
			
			// The left operand is a String, so each char '&' is appended as a character rather
			// than added as a number.
			String body			= sessionParam+'&'+dataParam+'&'+untrustApp+'&'+appType;
			String url			= "/api/v3/mobile/updatetrustedapps";
			
			httpManager.executeRequestAsync("POST", url, body, handler);
			
			//Clear expiration to trusted apps because they were changed
			preferencesManager.clearExpiration(MyPreferencesManager.TrustedApps_CacheKey);
		} catch (Exception e) {
			logError("Error sending trust", e);
		}
		
	}
	
	//***************************************************************************************************************************************
	public void getMissingApps(MissingAppsResponseListener handler, String myService, final SocialAppBean... appBeans)	{
		
		//Verify Session
		String sessionId = getSessionId();
		if( sessionId == null) {
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		
		// Builds an appIds JSON fragment; the body then wraps it in braces to form the data
		// object, which is sent unencoded with a GET request.
		String appToCheck = SocialAppTools.getAppIdsWithVersionsAsJsonArray("appIds", appBeans);
		
		String sessionParam	= "session="+sessionId;
		String sourceParam = "source="+myService;
		String body			= "data= {"+appToCheck+"}"+'&'+sessionParam+'&'+sourceParam
				+ "&permissionsGroup=true";
		String url			= "/api/v1/mobile/missingapps";
		httpManager.executeRequestAsync("GET", url, body, handler);		
	}
	
	//***************************************************************************************************************************************
	public void getAppsPermissions(PermissionsResponseListener handler, final String fromWhere,final SocialAppBean... appBeans)	{
		
		//Verify Session
		String sessionId = getSessionId();
		if( sessionId == null) {
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		
		String fromServiceParam = "source="+fromWhere;		
		String appToCheck = SocialAppTools.getAppIdsWithVersionsAsJsonArray("appIds", appBeans);
		String temp = "&permissionsGroup=true";		
		// Same body shape as getMissingApps, with the source taken from fromWhere, but it goes to
		// a different endpoint.
		String body			= "data= {"+appToCheck+"}"+'&'+"session="+sessionId+'&'+fromServiceParam + temp ;
		String url			= "/api/v1/mobile/crawlmanager";
		httpManager.executeRequestAsync("GET", url, body, handler);
	}
	
	//***************************************************************************************************************************************
	public void updateAppPermissions (ServerResponseListener handler, AppToUpdate... appData)
	{
		// Each AppToUpdate is serialized to JSON with gson, and the private overload then joins
		// the strings.
		String[] jsonStrings = new String[appData.length];
		for (int i=0; i<jsonStrings.length; i++)
		{
			jsonStrings [i] = gson.toJson(appData[i]);
		}
		updateAppPermissions(handler, jsonStrings);
	}

	//***************************************************************************************************************************************
	private void updateAppPermissions (ServerResponseListener handler, String... appData)	{
		
		//Verify Session
		String sessionId = getSessionId();
		if (sessionId  != null)
		{
			StringBuffer apps = new StringBuffer();
			// The first entry is appended without a comma, so an empty appData throws
			// ArrayIndexOutOfBoundsException here.
			apps.append(URLEncoder.encode(appData[0]));
			for (int i=1; i<appData.length; i++)
			{
				apps.append(",").append(URLEncoder.encode(appData[i]));
			}
			
			
			// Each JSON string is URL-encoded, but the surrounding brackets and commas are not.
			// For example, two entries give apps=[<enc1>,<enc2>].
			String body			= "session="+sessionId+"&apps=["+apps.toString()+"]";
			String url			= "/api/v1/mobile/updateapps";
			httpManager.executeRequestAsync("POST", url, body, handler);
		}
		else
		{
			application.toastDebug("No Seesion Id!!!");
			return;
		}
	}
	
	//***************************************************************************************************************************************
	public void reportApp(SocialAppBean appBean, String screen, String report, HttpResponseListener handler)	{
		
		//Verify Session
		String sessionId = getSessionId();
		if( sessionId  == null) {
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		
		// The report and screen text are not encoded, and this endpoint sits outside the
		// /api/v1/mobile path.
		String body			= "session="+sessionId+"&appId="+appBean.getAppId()+"&experience="+report+"&screen="+screen;
		String url			= "/certifications/experience";
		httpManager.executeRequestAsync("POST", url, body, handler);
	}
	
	//***************************************************************************************************************************************
	public void getSuggestedApps (SocialAppBean appBean, SuggestedAppsServerResponseListener handler)	{
		
		//Verify Session
		String sessionId = getSessionId();
		if( sessionId  == null) {
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		
		String body			= "session="+sessionId+"&appId="+appBean.getAppId();
		String url			= "/api/v1/mobile/getsuggestedapps";
		httpManager.executeRequestAsync("POST", url, body, handler);
	}
	
	//***************************************************************************************************************************************
	final public void getTrustedApps ()	{
		
		//Verify Session
		String sessionId = getSessionId();
		if( sessionId == null) {
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		else
		{
			//Composing body
			String sessionParam	= "session="+sessionId;
			String body			= sessionParam;
			// For this call the session goes in the query string, and composeRequest receives a
			// null body.
			String url			= "/api/v1/mobile/usertrustedapps/all?"+body;
			
			TrustedAppsResponseListener responseListener = new TrustedAppsResponseListener()	{

				@Override
				protected void cacheRequest(String fullResponse) {
					// Stores the full response under the same key that is read below, so the next
					// call hands this response to composeRequest.
					preferencesManager.putValue(MyPreferencesManager.TrustedApps_CacheKey, fullResponse);					
				}

				@Override
				protected void processServerResponseOk(TrustedAppsBean response) {
					// Parsed trusted apps are passed to AppsUpdateManager; nothing else is stored
					// here.
					getManager(AppsUpdateManager.class).updateTrustedApps(response);					
				}
			};
			
			String cachedResponse = preferencesManager.getValue(MyPreferencesManager.TrustedApps_CacheKey, null);
			HttpRequest request = httpManager.composeRequest("GET", url, null, cachedResponse);
			// Sent on the high-priority path, unlike the plain async requests above.
			httpManager.executeRequestAsyncHighPriority(request, responseListener);
		}
	}	

	
	public void getCertifiedApps()	{
		
		//Verify Session
		String sessionId = getSessionId();
		if( sessionId == null) {
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		else
		{
			CertifiedAppsServerResponseListener responseListener = new CertifiedAppsServerResponseListener()	{

				@Override
				protected void processServerResponseOk(CertifiedAppsBean response) {
					getManager(AppsUpdateManager.class).updateCertifiedApps(response);					
				}

				@Override
				protected void cacheRequest(String fullResponse) {
					preferencesManager.putValue(MyPreferencesManager.CertifiedApps_CacheKey, fullResponse);
				}
			};
			
			String cachedResponse = preferencesManager.getValue(MyPreferencesManager.CertifiedApps_CacheKey, null);
			// Unlike getTrustedApps, the session is passed as the body of the GET request instead
			// of in the URL.
			String body			= "session="+sessionId+"&service=all";
			String url			= "/api/v1/mobile/getcertifiedapps";
			
			HttpRequest request = httpManager.composeRequest("GET", url, body, cachedResponse);
			httpManager.executeRequestAsyncHighPriority(request, responseListener);
		}

	}
	
	public void getUserAccountType()
	{
        //Verify Session
        String sessionId = getSessionId();
        if( sessionId == null) {
            application.toastDebug("No Seesion Id!!!");
            return;
        }
        else
        {
			//Composing body
			String sessionParam	= "session="+sessionId;
			String body	= sessionParam;
			String url	= "/api/v1/mobile/appinstall";
			
			AppInstallServerResponseListener responseListener = new AppInstallServerResponseListener()	{

				@Override
				protected void processServerResponseOk(AppInstallBean response) {
					// Any status other than "pro" or "admin-pro" stores false, so a downgrade
					// clears a stored pro flag.
					boolean isPro = response.getProStatus().equals("pro") ||
							response.getProStatus().equals("admin-pro");
					preferencesManager.setProStatus(isPro);
				}
			};
			
			HttpRequest request = httpManager.composeRequest("POST", url, body);
			// Goes through the sync queue without retry.
			httpManager.addRequestToSyncQueue(request, responseListener);
        }
	}

	//***************************************************************************************************************************************
	public void anonymousSignIn(AnonymousSigninResponseListener listener)
	{
		//Verify Session
		String sessionId = getSessionId();
		// The reverse of the usual guard: anonymous sign-in is skipped when any session is already
		// stored.
		if( sessionId != null) {
			//No Need to do anonymous!!!
			return;
		}
		
		String udid 		= "udid="+preferencesManager.getInstallationId();
		String body			= udid;
		String url			= "/api/v1/mobile/signanonymous";
		// Only the installation id is sent; what happens with the reply is left to the caller's
		// listener.
		httpManager.addRequestToSyncQueueWithRetry("POST", url, body, listener);
	}
	
	//***************************************************************************************************************************************
	public void getPermissionsGroups (PermissionsGroupsResponseListener listener)
	{
		// Passes a null cached response to the overload below.
		getPermissionsGroups(null, listener);
	}
	
	//***************************************************************************************************************************************
	public void getPermissionsGroups (String cachedResponse, PermissionsGroupsResponseListener listener)
	{
		//Verify Session
		String sessionId = getSessionId();
		if( sessionId == null) {
			application.toastDebug("No Seesion Id!!!");
			return;
		}
		else {
			String url		= "/api/v1/mobile/getpermissionsgroups";
			// The cached response, which may be null, is handed to composeRequest along with a
			// null body.
			HttpRequest request = httpManager.composeRequest("GET", url, null, cachedResponse);
			httpManager.executeRequestAsync(request, listener);
		}
	}
	
	//***************************************************************************************************************************************
	public void sendDevicesEmails()
	{
		//Sending data only once
		boolean hasChecked = this.preferencesManager.hasCheckedEmailsForFreeServices();
		// The done flag is set only in the success handler, so a failure, a missing session or an
		// empty email list leaves it false and a later call tries again.
		if (hasChecked 	== false)
		{
			//Verify Session
			String sessionId = getSessionId();
			if( sessionId == null) {
				application.toastDebug("No Seesion Id!!!");
				return;
			}
			else
			{
				
				// The emails come from UtilsManager through the MiniCyBuilder singleton rather
				// than through getManager.
				String[] emails = MiniCyBuilder.getInstance().getManager(UtilsManager.class).getEmails(null, false);
				// With no emails, nothing is sent and the flag stays unset.
				if (emails.length != 0)
				{
					//there are emails to send...
					String emailsStr = emails [0];
					for (int i=1;i<emails.length; i++)
					{
						//preparing the list of emails
						emailsStr += ","+emails[i];
					}
					
					//Composing body
					String sessionParam	= "session="+sessionId;
					String emailsParam 	= "emails="+emailsStr;
					String body			= sessionParam+'&'+emailsParam;
					String url			= "/api/v1/mobile/checkinviteeemails";
					
					httpManager.executeRequestAsync("POST", url, body, new ServerResponseListener()
					{
						
						@Override
						protected void processServerResponseOk(GeneralResponseBean response)
						{							
							// Only a success response marks the check as done; there is no failure
							// override.
							preferencesManager.checkedEmailForFreeService();
						}
					});
				}
			}
		}
	}
	
	//***************************************************************************************************************************************
	public void getBanner(final BannerResponseListener bannerListener) 
	{		
		// The only request here with no session check; it is a GET request with a null body.
		String url			= "/api/v1/mobile/getbanner";
		httpManager.executeRequestAsync("GET", url, null, bannerListener);
	}
}
