/*
 * Forwards static log, read and write calls to one TempLogging instance, here the no-op
 * implementation.
 */
package com.syvatro.mypermissions.utils.TempLogger;

public class TempLogger {
	private static TempLogging impl = new TempLoggerEmptyImpl();

	public static void l(String message) {
		impl.l(message);
	}
	
	public static void l(Exception e) {
		impl.l(e);
	}
	
	public static String getData() {
		return impl.getData();
	}
	
	public static void writeToFile(String path) {
		impl.writeToFile(path);
	}
}
