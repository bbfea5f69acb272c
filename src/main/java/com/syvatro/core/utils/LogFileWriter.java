package com.syvatro.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Writes log lines to numbered files (prefix + index + ".txt") in one folder. When the current
 * file reaches maxFileSize a new one is started, and the oldest files are deleted so that at most
 * maxFilesCount remain.
 */
public final class LogFileWriter {

	private static final String Extension = ".txt";
	private static final String ZipFolderName = "zipped";

	private final File logsFolder;
	private final String prefix;
	private final long maxFileSize;
	private final int maxFilesCount;

	private OutputStream out;
	private long currentFileSize;
	private int currentIndex;

	public LogFileWriter(File logsFolder, String prefix, long maxFileSize, int maxFilesCount) {
		this.logsFolder = logsFolder;
		this.prefix = prefix;
		this.maxFileSize = maxFileSize;
		this.maxFilesCount = maxFilesCount;
	}

	/**
	 * Creates the folder if needed and continues the newest existing log file.
	 */
	public synchronized void init() throws IOException {
		if (!logsFolder.isDirectory() && !logsFolder.mkdirs())
			throw new IOException("Cannot create logs folder: " + logsFolder.getAbsolutePath());

		File[] logFiles = getLogFiles();
		currentIndex = logFiles.length == 0 ? 0 : getIndex(logFiles[logFiles.length - 1]);
		openCurrentFile();
	}

	public synchronized void write(String log) throws IOException {
		byte[] bytes = log.getBytes("UTF-8");
		out.write(bytes);
		currentFileSize += bytes.length;
		if (currentFileSize >= maxFileSize)
			rotate();
	}

	/**
	 * Zips each log file into its own archive in a sub folder (emptied first) and returns the
	 * archives, oldest log first.
	 */
	public synchronized File[] zipAllLogs() throws IOException {
		File zipFolder = new File(logsFolder, ZipFolderName);
		Tools.delete(zipFolder);
		zipFolder.mkdirs();

		File[] logFiles = getLogFiles();
		File[] zipFiles = new File[logFiles.length];
		for (int i = 0; i < logFiles.length; i++) {
			zipFiles[i] = new File(zipFolder, logFiles[i].getName() + ".zip");
			Tools.archive(zipFiles[i], logFiles[i]);
		}
		return zipFiles;
	}

	private void rotate() throws IOException {
		out.close();
		currentIndex++;
		openCurrentFile();

		File[] logFiles = getLogFiles();
		for (int i = 0; i < logFiles.length - maxFilesCount; i++) {
			logFiles[i].delete();
		}
	}

	private void openCurrentFile() throws IOException {
		File currentFile = new File(logsFolder, prefix + currentIndex + Extension);
		currentFileSize = currentFile.length();
		out = new FileOutputStream(currentFile, true);
	}

	/**
	 * The log files of this writer, sorted by index.
	 */
	private File[] getLogFiles() {
		File[] files = logsFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix) && name.endsWith(Extension)
						&& name.substring(prefix.length(), name.length() - Extension.length()).matches("\\d+");
			}
		});
		if (files == null)
			return new File[0];
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Integer.valueOf(getIndex(lhs)).compareTo(getIndex(rhs));
			}
		});
		return files;
	}

	private int getIndex(File logFile) {
		String name = logFile.getName();
		return Integer.parseInt(name.substring(prefix.length(), name.length() - Extension.length()));
	}
}
