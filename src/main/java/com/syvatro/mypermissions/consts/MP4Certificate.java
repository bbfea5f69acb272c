/*
 * Build profiles keyed by a signing-certificate MD5 string, each fixing the environment, debug
 * flag and minimum log level that the MiniCyImpl.Certificate getters hand out. The getters only
 * return the constructor values, and which constant a running build uses is not decided here.
 */
package com.syvatro.mypermissions.consts;

import com.syvatro.core.consts.Environments;
import com.syvatro.core.ui.MiniCyImpl;
import com.syvatro.core.utils.Log;

public enum MP4Certificate implements MiniCyImpl.Certificate
{
	Debug("4E:E4:3D:D4:2C:29:4D:DF:D6:6B:24:D8:F7:D8:7A:D1", Environments.Staging4, true, Log.LogLevel.Verbose),
	Staging("B7:C4:4E:C3:73:7D:1B:55:77:4A:A5:E6:DB:4A:F3:99", Environments.Staging4, true, Log.LogLevel.Verbose),

    /**
     * TestIAP and Production carry the same MD5 string and differ only in environment and debug
     * flag.
     */
    TestIAP("81:70:B9:55:60:3D:96:56:17:2F:6C:80:FB:7F:DF:03", Environments.Staging4, true, Log.LogLevel.Verbose),

	Production("81:70:B9:55:60:3D:96:56:17:2F:6C:80:FB:7F:DF:03", Environments.Production, false, Log.LogLevel.Verbose),
	/**
	 * Unknown holds a plain sentence instead of a fingerprint as its MD5, with the Production
	 * environment, debugging off and LogLevel.None.
	 */
	Unknown("There is no such a defaultCertificate", Environments.Production, false, Log.LogLevel.None),

	;

	private final String md5;
	private final Environments environment;
	private final boolean debugMode;
	private final Log.LogLevel minLogLevel;
	
	private MP4Certificate(String md5, Environments environment, boolean debugMode, Log.LogLevel minLogLevel)
	{
		this.md5 = md5;
		this.environment = environment;
		this.debugMode = debugMode;
		this.minLogLevel = minLogLevel;
	}

	@Override
	public boolean isDebuggable()
	{
		return debugMode;
	}

	@Override
	public MiniCyImpl.Environment getEnvironment()
	{
		return environment;
	}

	@Override
	public String getMD5()
	{
		return md5;	
	}

	@Override
	public Log.LogLevel getMinLogLevel()
	{
		return minLogLevel;
	}
}
