/*
 * Declares a logging contract with five levels: verbose, info, debug, warning and error. Each
 * level has a plain message form and a form with extra params. Warning and error also accept a
 * Throwable.
 */
package com.syvatro.mypermissions.interfaces;

/**
 * Defines a logging interface
 */
public interface  Logger {
	

	public void logVerbose(String messsage, Object... params);

	public void logInfo(String messsage, Object... params);

	public void logDebug(String messsage, Object... params);

	public void logWarning(String messsage, Object... params);

	public void logError(String messsage, Object... params);
	
	public  void logError(Throwable throwable);
	public void logDebug(String message);
	public void logVerbose(String message);
	public void logInfo(String message);
	public void logWarning(String message);
	public void logError(String message);
	public void logError(String message, Throwable throwable);
	public void logWarning(String message, Throwable throwable);

}
