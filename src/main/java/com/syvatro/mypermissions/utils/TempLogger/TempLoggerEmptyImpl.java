/*
 * Implements TempLogging with no effect: input is dropped, nothing is written, and getData returns
 * null.
 */
package com.syvatro.mypermissions.utils.TempLogger;

public class TempLoggerEmptyImpl implements TempLogging {

	@Override
	public void l(String message) {
		
	}

	@Override
	public void l(Exception e) {
		
	}

	@Override
	public String getData() {
		return null;
	}

	@Override
	public void writeToFile(String path) {
		
	}

}
