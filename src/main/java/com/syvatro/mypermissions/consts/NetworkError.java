/*
 * Maps network failures to numeric codes from 700 to 705, looked up either by code or by exception
 * type. Both lookups scan values() in declaration order and fall back to Unknown.
 */
package com.syvatro.mypermissions.consts;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public enum NetworkError
{
	Unknown(700, Throwable.class), 
	ConnectionError(701, ConnectException.class), 
	SocketTimedOut(702, SocketTimeoutException.class), 
	UnknownHost(703, UnknownHostException.class), 
	SSL_Handshake(704, SSLHandshakeException.class), 
	SSL(705, SSLException.class), 

	;

	private final Class<? extends Throwable> exceptionType;
	public final int responseCode;

	NetworkError(int responseCode, Class<? extends Throwable> exceptionType)
	{
		this.exceptionType = exceptionType;
		this.responseCode = responseCode;
	}
	
	public static NetworkError getErrorFromCode(int responseCode)
	{
		for(NetworkError error : NetworkError.values())
		{
			if(error.responseCode == responseCode)
			{
				return error;
			}
		}
		return Unknown;
	}
	
	public static NetworkError getErrorFromException(Throwable t)
	{
		// A null throwable yields Unknown without calling getClass.
		return t == null ? Unknown : getErrorFromException(t.getClass());
	}
	
	/**
	 * Matching is by exact class identity, not instanceof: a subclass of SSLException other than
	 * SSLHandshakeException gets Unknown rather than SSL, and only a plain Throwable class matches
	 * Unknown's own entry.
	 */
	public static NetworkError getErrorFromException(Class<? extends Throwable> tClass)
	{
		for(NetworkError error : NetworkError.values())
		{
			if(error.exceptionType == tClass)
			{
				return error;
			}
		}		
		return Unknown;
	}
}
