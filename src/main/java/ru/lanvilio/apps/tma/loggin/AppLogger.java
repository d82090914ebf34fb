/*
 * Writes sensor readings to a semicolon-separated log file, using static state shared by all
 * callers. stateChanged opens or closes the file according to the logging setting. open replaces
 * any current writer with a freshly named file and resets the header flag and column count. log
 * writes the header before the first row and skips a row equal to the previous one. It starts a
 * new file when the number of probes changes.
 */
package ru.lanvilio.apps.tma.loggin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

public class AppLogger {
	private static final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");


	private static final String 			LOG_FILE_PREFIX	= "tmlog";
	private static final String 			LOG_FILE_EXT 	= ".log";
	
	private static BufferedWriter  	logWriter;
	private static boolean			headerLogged	= false;
	private static int				dataSize 		= 0;
	/**
	 * Starts as an empty entry, so the first real entry, which always has a probe, is written.
	 */
	private static LogEntry		lastEntry		= new LogEntry(System.currentTimeMillis());
	
	public synchronized static void log(LogEntry logEntry) {
		if (!logOpen())
			return;
		
		// A dataSize of zero means no header has been written yet, so the first entry never starts
		// a new file. For example, after rows with 3 probes, an entry with 4 probes opens a new
		// file whose header lists 4 columns.
		if (logEntry.size() != dataSize && dataSize != 0) {
			//if data size has been changed - must start a new log file
			close();
			open();
			// open prints and swallows an IOException and leaves the writer null, so in that case
			// this entry is dropped.
			if (!logOpen())
				return;
		}
		
		try {
			if (!headerLogged) {
				logWriter.write(logEntry.getHeader());
				logWriter.newLine();
				dataSize 	  = logEntry.size();
				headerLogged  = true;
			}
			if (!lastEntry.equals(logEntry)) {
				//log only if temperatures or pressure changed
				logWriter.write(logEntry.getData());
				logWriter.newLine();
				logWriter.flush();
				lastEntry = logEntry;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean logOpen() {
		if (logWriter != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void stateChanged() {
		final boolean logEnabled = Settings.getPropertyBoolean(Constants.IS_LOGGING_ENABLED, false);
		
		if (logEnabled) {
			open();
		} else {
			close();
		}
	}
	
	public synchronized static void open() {
		try {
			if (logWriter != null) {
				closeLog();
			}
			logWriter = openLog();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static void close() {
		try {
			if (logWriter != null) {
				closeLog();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static BufferedWriter openLog() throws IOException {
		final File logFile = new File(getFileName());
		
		logFile.getParentFile().mkdirs();
		logFile.createNewFile();
		BufferedWriter bWriter = new BufferedWriter(new FileWriter(logFile, true));
		headerLogged = false;
		dataSize	 = 0;
		
		return bWriter;	
	}
	
	private static void closeLog() throws IOException {
		logWriter.flush();
		logWriter.close();
		// Nulling the writer makes logOpen return false until open runs again.
		logWriter = null;
	}
	
	private static String getFileName() {
		final String LOG_DIR = Settings.getProperty(Constants.LOG_FILE_LOCATION_DIR, "");
		// Gives <log.dir.location>/tmlog-yyyy-MM-dd_HH-mm-ss.log, so the name changes once per
		// second; a reopen within the same second appends to the same file.
		return LOG_DIR + File.separator + LOG_FILE_PREFIX + '-' + dateFormatter.format(new Date(System.currentTimeMillis())) + LOG_FILE_EXT;
	}	

}
