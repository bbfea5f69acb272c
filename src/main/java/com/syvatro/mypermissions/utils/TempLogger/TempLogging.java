/*
 * Contract for the temporary logger: append a message or an exception, read the buffered text, or
 * write it to a file.
 */
package com.syvatro.mypermissions.utils.TempLogger;

public interface TempLogging {
	void l(String message);
	void l(Exception e);
	String getData();
	void writeToFile(String path);
}
