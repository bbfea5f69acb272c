/*
 * Names the five kinds of script a SocialService carries. Each constant overrides three methods
 * that route to the matching URL getter, script getter and script setter on the service, so
 * callers can fetch, store and read every kind of script generically by looping over values().
 * getScriptFileName derives a local file name from the service and the kind.
 */
package com.syvatro.mypermissions.managers.socialService;

public enum ScriptType {

	Scan {
		@Override
		public String getScriptUrl(SocialService bean) {
			return bean.getScanScriptUrl();
		}

		@Override
		public void setScript(SocialService bean, String script) {
			bean.setScanScript(script);
		}

		@Override
		public String getScript(SocialService serviceToScan)
		{
			return serviceToScan.getScaningScript();
		}
		
	},
	Login {
		@Override
		public String getScriptUrl(SocialService bean) {
			return bean.getLoginScriptUrl();
		}

		@Override
		public void setScript(SocialService bean, String script) {
			bean.setLoginScript(script);			
		}

		@Override
		public String getScript(SocialService serviceToScan)
		{
			return serviceToScan.getLoginScript();
		}
	},
	LastUsed {
		@Override
		public String getScriptUrl(SocialService bean) {
			return bean.getLastUsedScriptUrl();
		}

		@Override
		public void setScript(SocialService bean, String script) {
			bean.setLastUsedScript(script);
		}

		@Override
		public String getScript(SocialService serviceToScan)
		{
			return serviceToScan.getLastUsedScript();
		}
	},
	Revoke {

		@Override
		public String getScriptUrl(SocialService bean) {
			return bean.getRevokeScriptUrl();
		}

		@Override
		public void setScript(SocialService bean, String script) {
			bean.setRevokeScript(script);
		}

		// The getter here is getRevokeAppScript, while the setter above is setRevokeScript; both
		// must stay paired with the same service field.
		@Override
		public String getScript(SocialService serviceToScan)
		{
			return serviceToScan.getRevokeAppScript();
		}
		
	},
	PermissionsScanner {

		@Override
		public String getScriptUrl(SocialService bean) {
			return bean.getPermissionsScannerScriptUrl();
		}

		@Override
		public void setScript(SocialService bean, String script) {
			bean.setPermissionsScannerScript(script);
		}

		@Override
		public String getScript(SocialService serviceToScan) {
			return serviceToScan.getPermissionsScannerScript();
		}
		
	};
	
	public abstract String getScriptUrl(SocialService bean);
	public abstract String getScript(SocialService serviceToScan);
	public abstract void setScript(SocialService bean, String script);
	
	/**
	 * Example: for a service whose key is android, Scan gives android_Scan.js. The name comes from
	 * name(), so renaming a constant changes the file name of the script it stores.
	 */
	public final String getScriptFileName(SocialService bean)
	{
		return bean.getKey() + "_" + this.name() + ".js";
	}
	
}
