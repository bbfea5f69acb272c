/*
 * Lists the selectable backend servers, each pairing a display label with a base URL, and
 * implements the environment contract the UI layer consumes.
 */
package com.syvatro.core.consts;

import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.ui.MiniCyImpl;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;

public enum Environments implements MiniCyImpl.Environment
{
	Production("Production elb","https://b.backend.example"),
	Staging1("Staging-1","http://a.stg.backend.example"),
	Staging2("Staging-2","https://a.stg.backend.example"),
	Staging3("Staging-3","http://api.stg.backend.example"),
	Staging4("Staging-4","http://api.staging.backend.example"),
	
	NoServer("NoServer","http://10.0.1.0:8888"),
	Production2("Production 2","https://a2.backend.example"),
	Production3("Production 3","https://a2-ums.backend.example"),
	Production4("Production 4","https://a-new.backend.example"),

	Custom("Custom","https://");

	private final String baseUrl;
	private final String label;

	private Environments(String label,String baseUrl)
	{
		this.label=label;
		this.baseUrl=baseUrl;
	}

	@Override
	public final String getBaseUrl()
	{
		// Custom has no fixed address: its URL is read from a stored preference on every call, so
		// changing that preference takes effect at once, and the URL passed to the Custom
		// constructor is never returned.
		if(this==Environments.Custom)
			return BaseApplicationHelper.getInstance().getManager(V4_PreferencesManager.class).customDebugEnvironment.get();
		else
			return baseUrl;
	}

	@Override
	public final String getPrettyName()
	{
		return label;
	}
}
