/*
 * Handles URLs that open the app from outside: password-reset links, email-verification links and
 * in-app purchase requests. Until the social networks data has loaded, it only opens the splash
 * screen and stays open. Otherwise it picks a handler by URL pattern, trying reset, then
 * authentication, then purchase, and finishes at once. Results are reported through analytics
 * events and views, while the server call and the purchase flow complete later through listeners.
 */
package com.syvatro.mypermissions.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsBaseActivity;
import com.syvatro.mypermissions.managers.billing.InAppBillingException;
import com.syvatro.mypermissions.managers.billing.OnPurchaseListener;
import com.syvatro.mypermissions.managers.billing.PlayStoreBillingManager_V3;
import com.syvatro.mypermissions.managers.billing.Purchase;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchemeCapturingActivity extends MyPermissionsBaseActivity
{

	private static final String	PasswordResetScheme				= "/forgotpassword";

	private static final String	EmailAuthenticationScheme		= "/authentication";

	private static final String	Monetization_SchemePrefix		= "webviewadditions://purchase";

	private static final String CANNOT_FIND_GUID				= "CANNOT_FIND_GUID";

	public SchemeCapturingActivity()
	{
		super("SCHEME_CAPTURING_SCREEN");
	}

	@Override
	protected void createView(Bundle savedInstanceState)
	{
		initActivity();

		SocialNetworksManager snMananger = getMyApplication().getManager(SocialNetworksManager.class);
		// loading data
		if (!snMananger.hasLoadedData())
		{
			MyPermissionsApplication.openSplashScreen();
		}
		else
		{
			addToStack = false;
			String url = getIntent().getDataString();
			// The two path schemes are matched with contains and purchases with a prefix, so a URL
			// containing both paths is treated as a password reset.
			if (url.contains(PasswordResetScheme))
			{
				processPassowrd(url);
			}
			else if (url.contains(EmailAuthenticationScheme))
			{
				MyPermissionsApplication.openSplashScreen();
				processEmailAuthentication(url);
			}
			else if (url.startsWith(Monetization_SchemePrefix))
			{
				final String productId = processMonetizationScheme(url);
				if (productId != null)
				{
					sendView("/Pay/Purchase/ShownInterest/" + productId);
					// Purchase outcomes arrive after finish has already run, so the listener
					// reports each outcome as an analytics view path.
					getMyApplication().getManager(PlayStoreBillingManager_V3.class).purchaseProduct(productId, new OnPurchaseListener()
					{

						@Override
						public void onFailed()
						{
							sendView("/Pay/Purchase/Failed/" + productId);
						}

						@Override
						public void onCancel()
						{
							sendView("/Pay/Purchase/Cancel/" + productId);

						}

						@Override
						public void onError(InAppBillingException e)
						{
							sendView("/Pay/Purchase/Error/" + productId);

						}

						@Override
						public void onCompleted(Purchase purchase)
						{

							if (purchase != null)
							{
								sendView("/Pay/Purchase/Completed/" + purchase.getProductId());
								getMyApplication().getManager(UserManager.class).setItemPurchased(purchase);
							}
							// Pro status and the thanks screen follow any completion, even when
							// purchase is null and nothing is recorded with UserManager.
							preferencesManager.setProStatus(true);
							MyPermissionsApplication.openThanksForPurchasingActivity();
						}
					});
				}
			}
			finish();
		}
	}

	private String processMonetizationScheme(String url)
	{
		return url.substring(url.lastIndexOf("/") + 1);
	}

	private void processEmailAuthentication(String url)
	{
		String emailToken = null;
		// The lazy match up to the next '&' catches a token followed by more parameters, and if
		// several occur the last one wins; for example, "...?emailtoken=abc&lang=en" gives "abc".
		String scanForm = "emailtoken=(.*?)&";
		Pattern p = Pattern.compile(scanForm);

		Matcher m = p.matcher(url);
		while (m.find())
		{
			emailToken = m.group(1);
		}

		if (emailToken == null)
		{
			// Fallback for a token at the very end, as in "...?emailtoken=abc", which has no
			// trailing '&'.
			scanForm = "emailtoken=(.*)";
			p = Pattern.compile(scanForm);
			m = p.matcher(url);
			while (m.find())
			{
				emailToken = m.group(1);
			}
		}

		if (emailToken == null)
		{
			sendEvent("TOUR", "EMAIL_AUTHENTICATION", CANNOT_FIND_GUID, 1L);
		}
		else
		{
			sendEvent("TOUR", "EMAIL_AUTHENTICATION", "MOBILE", 1L);
			UserManager userManager = getMyApplication().getManager(UserManager.class);
			userManager.emailVerificationCompleted(emailToken, new ServerResponseListener()
			{
				@Override
				protected void processServerResponseOk(GeneralResponseBean response)
				{
					// The server's verified flag is stored as it is, and the thanks screen opens
					// whether the flag is true or false.
					boolean authenticated = response.isVerified();
					preferencesManager.setEmailVerified(authenticated);
					MyPermissionsApplication.openTourThanksForAuthenticating();
				}

			});
		}
	}

	private void processPassowrd(String url)
	{
		// the url ends with: /forgotpassword/{password_reset_token}
		String passwordToken = null;
		int indexOf = url.lastIndexOf("/");
		passwordToken = url.substring(indexOf + 1, url.length());
		if (passwordToken == null)
		{
			sendEvent("TOUR", "PASSWORD_RESET", CANNOT_FIND_GUID, 1L);
		}
		else
		{
			sendEvent("TOUR", "PASSWORD_RESET", "MOBILE", 1L);
			preferencesManager.setNeedToResetPassword(passwordToken);
			preferencesManager.setPasswordWasReset(false);
			Intent ResetPasswordIntent = MyPermissionsApplication.composeV3_ResetPasswordScreen(passwordToken);
			MyPermissionsApplication.navigateToScreen(ResetPasswordIntent);
		}
	}
}
