/*
 * Base for HTTP listeners that parse a JSON reply with Gson into ResponseType and dispatch on its
 * result field. A result of "ok" goes to processServerResponseOk. Any other result maps the bean's
 * error code to ServerErrorMessages: NoSuchSessionId clears the stored session id, and every other
 * error goes to processServerResponseFailed. onRequestEnded runs after dispatch even if it throws,
 * but not when parsing fails. Retry state lives per instance, and resendWithDelay needs
 * setRetryHandler to be called first.
 */
package com.syvatro.mypermissions.managers.serverApi;

import android.os.Handler;

import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;

import java.io.IOException;
import java.net.HttpURLConnection;

@SuppressWarnings("WeakerAccess")
public abstract class BaseServerResponseListener<ResponseType extends _HasBean<ResponseBean>, ResponseBean extends _BaseBean> implements HttpManager.HttpResponseListener
{
	private static final int MaxRetryAttempts = 3;
	private final Class<ResponseType> responseType;
	private Handler handler;

	protected int maxRetry = MaxRetryAttempts;
	private int retry = 0;
	/**
	 * Doubled before each post, so retries wait 1000, 2000 and then 4000 ms.
	 */
	private int delay = 500;

	public BaseServerResponseListener(Class<ResponseType> response)
	{
		responseType = response;
	}


	@Override
	public final void onRequestCompleted(HttpManager.HttpRequest request) throws IOException
	{
		// A non-200 status fails before the body is read.
		if (request.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("Bad Response code: " + request.getResponseCode());
		}

		//process the response from the server
		String responseBody = request.getResponseStreamAsString();
		processResponse(responseBody);
	}

	/**
	 * Injects a response to this instance, processing it as if it came from the server.
	 */
	public final void injectResponse(String response)
	{
		// Injected responses cannot report parse failures to the caller; the IOException is only
		// printed.
		try
		{
			processResponse(response);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	protected void processResponse(String responseBody) throws IOException
	{
		ResponseType response;
		try
		{
			response = BL_ManagerDelegator.gson.fromJson(responseBody, responseType);
		}
		catch (Exception e)
		{
			// Any Gson failure becomes an IOException with the original as its cause;
			// onRequestEnded is not reached on this path.
			IOException ioException = new IOException("Bad Response Payload!!!");
			ioException.initCause(e);
			throw ioException;
		}
		try
		{


			ResponseBean responseBean = response.getBean();
			// The comparison is case-sensitive, so "OK" counts as an error.
			if (response.result.equals("ok"))
			{
				processServerResponseOk(responseBean);
			}
			else
			{
				//there was a problem on the server side
				int errorCode = responseBean.getErrorCode();
				String errorMessage = responseBean.getErrorMessage();

				// Codes missing from the enum map to Unknown and go to
				// processServerResponseFailed.
				ServerErrorMessages errorType = ServerErrorMessages.getResponse(errorCode);
				if (errorType == ServerErrorMessages.NoSuchSessionId)
				{
					//invalidate our session id
					MyPermissionsApplication.application.getManager(MyPreferencesManager.class).setSessionId(null);
				}
				else
				{
					processServerResponseFailed(errorType, errorMessage, responseBean);
				}
			}
		}
		finally
		{
			onRequestEnded();
		}
	}

	protected abstract void processServerResponseOk(ResponseBean bean);

	protected void processServerResponseFailed(ServerErrorMessages errorType, String errorMessage, ResponseBean resp)
	{
		failedDefaultAction();
	}

	@Override
	//somewhere along the way, we encountered an error.
	public void onOperationFailed(HttpManager.HttpRequest request, Exception e)
	{
		failedDefaultAction();
	}

	public final void resendWithDelay(Runnable runnable)
	{
		// With maxRetry 3, the first three calls post the runnable and the fourth gives up; the
		// counter and delay are never reset.
		if (retry >= maxRetry)
		{
			onUnableToSendRequestToServer();
		}
		else
		{
			delay *= 2;
			retry++;
			// Throws NullPointerException unless setRetryHandler was called.
			handler.postDelayed(runnable, delay);
		}
	}

	protected void onUnableToSendRequestToServer()
	{

	}

	public void onRequestEnded()
	{

	}

	protected void failedDefaultAction()
	{

	}

	public void setRetryHandler(Handler h)
	{
		handler = h;
	}

	public enum ServerErrorMessages
	{
		Unknown(-1, "UNKNOWN"),
		EmailAlreadyVerified(0, "Email already verified"),
		NullSession(1, "Null session"),
		NullEmailToken(2, "Null emailtoken"),
		NullEmail(3, "Null email"),
		NoSuchEmailToken(4, "No such emailtoken in DB"),
		InvalidProductId(5, "Invalid product id"),
		NoSuchPasswordToken(6, "No such passwordtoken in DB"),
		UserAlreadyExists(7, "User exists"),
		NullPassword(8, "Null password"),
		UserNotFound(9, "User not found"),
		WrongPassword(10, "Non matching password"),
		NullUdidOrVersion(11, "Null udid or version"),
		ServiceNotInServices(12, "Service not in services"),
		NoSuchSessionId(13, "No such session Id");

		ServerErrorMessages(int responseCode, String defaultMessage)
		{
			this.responseCode = responseCode;
			this.defaultMessage = defaultMessage;
		}

		private int responseCode;
		private String defaultMessage;

		/**
		 * Linear search over the constants; for example code 99 matches none and yields Unknown.
		 */
		private static ServerErrorMessages getResponse(int responseCode)
		{
			for (ServerErrorMessages item : ServerErrorMessages.values())
			{
				if (item.responseCode == responseCode)
				{
					return item;
				}
			}

			return Unknown;
		}
	}
}
