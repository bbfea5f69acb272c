/*
 * Static logging front end that filters by a minimum level, prefixes each tag with the calling
 * thread's name, and writes to android.util.Log and also to a LogFileWriter when one is set. Every
 * v/d/i/w/e overload funnels into log, which drops anything below minLogLevel and then prints the
 * message and the throwable as separate entries. File lines carry a timestamp, the level and the
 * tag, and write failures are printed rather than thrown.
 */
package com.syvatro.core.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {
	/**
	 * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized getLogMessage.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	private static final StringBuffer buffer = new StringBuffer();

	/**
	 * Compared by ordinal: a level passes when it is at or after this one in LogLevel, so None
	 * suppresses every level and Verbose lets everything through.
	 */
	private static LogLevel minLogLevel = LogLevel.Verbose;
	
	private static LogFileWriter logWriter;

	public enum LogLevel {
		/**
		 * Declaration order is the severity order the filter uses, so reordering changes which
		 * messages pass.
		 */
		Verbose, Debug, Info, Warning, Error, Assert, None
	}
	
	private Log(){}
	
	/**
	 * init runs before the writer is stored, so if init throws, the previous writer stays in
	 * place.
	 */
	public static void setLoggerWriter(LogFileWriter logWriter) throws IOException{
		logWriter.init();
		Log.logWriter = logWriter;
	}

	public static final void setShowLogs(LogLevel minLogLevel) {
		Log.minLogLevel = minLogLevel;
	}

	public static void v(String tag, String msg) {
		log(LogLevel.Verbose, tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable throwable) {
		log(LogLevel.Verbose, tag, msg, throwable);
	}

	public static void v(String tag, Throwable throwable) {
		log(LogLevel.Verbose, tag, null, throwable);
	}

	public static void d(String tag, String msg) {
		log(LogLevel.Debug, tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable throwable) {
		log(LogLevel.Debug, tag, msg, throwable);
	}

	public static void d(String tag, Throwable throwable) {
		log(LogLevel.Debug, tag, null, throwable);
	}

	public static void i(String tag, String msg) {
		log(LogLevel.Info, tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable throwable) {
		log(LogLevel.Info, tag, msg, throwable);
	}

	public static void i(String tag, Throwable throwable) {
		log(LogLevel.Info, tag, null, throwable);
	}

	public static void w(String tag, String msg) {
		log(LogLevel.Warning, tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable throwable) {
		log(LogLevel.Warning, tag, msg, throwable);
	}

	public static void w(String tag, Throwable throwable) {
		log(LogLevel.Warning, tag, null, throwable);
	}

	public static void e(String tag, String msg) {
		log(LogLevel.Error, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable throwable) {
		log(LogLevel.Error, tag, msg, throwable);
	}

	public static void e(String tag, Throwable throwable) {
		log(LogLevel.Error, tag, null, throwable);
	}

	/**
	 * Synchronized because the shared buffer is reused and cleared on every call. For example,
	 * thread main with tag Net gives main/Net.
	 */
	private static synchronized String getPreTag(String tag) {
		buffer.append(Thread.currentThread().getName()).append("/").append(tag);
		String preTag = buffer.toString();
		buffer.setLength(0);
		return preTag;
	}

	public static void log(LogLevel level, String tag, String msg) {
		log(level, tag, msg, null);
	}
	
	public static void log(LogLevel level, String tag, String msg,
			Throwable throwable) {
		if (level.ordinal() < minLogLevel.ordinal())
			return;
		tag = getPreTag(tag);
		// When both are given, the message and the stack trace become two separate entries.
		if (msg != null)
			printLog(level, tag, msg);
		if (throwable != null)
			printLog(level, tag, throwable);
	}

	private static void printLog(LogLevel level, String tag, String msg) {
		// Assert shares the error output. None has no case here, so a None entry that passes the
		// filter goes only to the file writer.
		switch (level) {
		case Error:
		case Assert:
			android.util.Log.e(tag, msg);
			break;
		case Warning:
			android.util.Log.w(tag, msg);
			break;
		case Info:
			android.util.Log.i(tag, msg);
			break;
		case Debug:
			android.util.Log.d(tag, msg);
			break;
		case Verbose:
			android.util.Log.v(tag, msg);
			break;
		}
		if (logWriter != null){
			try {
				logWriter.write(getLogMessage(level, tag, msg));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	private static synchronized String getLogMessage(LogLevel level, String tag, String msg){
		// Produces the timestamp, a space, the level name, a slash, the tag, a colon and space,
		// the message and a newline.
		return dateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n";
	}

	private static void printLog(LogLevel level, String tag, Throwable throwable) {
		switch (level) {
		case Error:
		case Assert:
			// An empty message is passed so android.util.Log prints only the throwable's stack
			// trace.
			android.util.Log.e(tag, "", throwable);
			break;
		case Warning:
			android.util.Log.w(tag, "", throwable);
			break;
		case Info:
			android.util.Log.i(tag, "", throwable);
			break;
		case Debug:
			android.util.Log.d(tag, "", throwable);
			break;
		case Verbose:
			android.util.Log.v(tag, "", throwable);
			break;
		}
		if (logWriter != null){
			try {
				logWriter.write(getLogMessage(level, tag, ExceptionTools.getStackTrace(throwable)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Surrounds msg with a framed block of five debug lines under the tag ***, and the frame width
	 * matches the middle line.
	 */
	public static void logNoticeableEvent(String msg) {
		// msg must not be null, since its length is read first.
		String line = buildStarLine(msg.length());
		d("***", line);
		d("***", line);
		d("***", buildStarLine(msg));
		d("***", line);
		d("***", line);
	}

	private static String buildStarLine(int length) {
		StringBuilder builder = new StringBuilder();
		// The width is the msg length plus 10, matching four stars, a space, the message, a space
		// and four stars. For example, a 5-character msg gives 15 stars.
		for (int i = 0; i < length + 4 + 2 + 4; i++)
			builder.append("*");
		return builder.toString();
	}

	private static String buildStarLine(String msg) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 4; i++)
			builder.append("*");
		builder.append(" ");

		builder.append(msg);

		builder.append(" ");
		for (int i = 0; i < 4; i++)
			builder.append("*");

		return builder.toString();
	}

}
