/*
 * Collects timestamped log lines in a StringBuilder shared by all instances and echoes each one to
 * the core Log. The buffer can be read back as a string or written to a file path, replacing that
 * file's contents.
 */
package com.syvatro.mypermissions.utils.TempLogger;

import com.syvatro.core.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class TempLoggerImpl implements TempLogging {
	private static StringBuilder data = new StringBuilder();

	@Override
	public void l(String message) {
		data.append(new Date());
		data.append(":" + message);
		data.append("\n");
		Log.i("Templogger",message);
	}

	@Override
	public void l(Exception e) {
		if (e == null) {
			l("no exception to log");
			Log.i("Templogger","no exception to log");
			return;
		}
		// Goes through TempLogger's static forwarder rather than this instance, so the exception
		// text reaches whatever implementation TempLogger holds.
		TempLogger.l(e.toString());
		Log.i("Templogger",e.toString());
		StackTraceElement[] stackTrace = e.getStackTrace();
		if (stackTrace == null) { return; }
		for (StackTraceElement st : stackTrace) {
			if (st != null) {
				l(st.toString());
			}
		}
	}

	@Override
	public String getData() {
		 return data.toString();
	}

	@Override
	public void writeToFile(String path) {
		try {
			FileOutputStream out = new FileOutputStream(new File(path));
			out.write(data.toString().getBytes());
			out.close();
		} catch (Exception e) {
			return;
		}
	}
}
