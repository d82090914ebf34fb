/*
 * Runs the whole application in a background thread with no settings file, then writes log entries
 * through AppLogger into target/test-logs and reads the files back. The first test enables logging
 * and checks four things: repeated identical passes add no line, a changed reading does, a
 * different probe count opens a second file named by the current second, and disabling logging
 * closes the file and stops writing. The second test checks that a pressure reading is appended at
 * the end of a LogEntry's data line.
 */
package ru.lanvilio.apps.tma.loggin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javafx.application.Application;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.utility.Settings;

class AppLoggerTest {

	/**
	 * Relative to the working directory; it is emptied before the tests, so the only files found
	 * are the ones written here.
	 */
	private static final File logDir = new File("target/test-logs");

	// the header asks the running program whether the board has a pressure sensor; with no port
	// saved it starts without a board
	@BeforeAll
	static void program() throws Exception {
		new File(Settings.getPropertiesFilename()).delete();
		// Application.launch blocks until the program exits, so it gets its own thread.
		new Thread(() -> Application.launch(TempMeterArduino.class)).start();
		long deadline = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s; if the controller is still null, the next line fails with a
		// NullPointerException.
		while (TempMeterArduino.getApplicationController() == null && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertFalse(TempMeterArduino.getApplicationController().isPressureSupported());
		logDir.mkdirs();
		// mkdirs runs first because listFiles returns null when the directory does not exist.
		for (File f : logDir.listFiles())
			f.delete();
	}

	@AfterAll
	static void clean() {
		// Removes the settings that logging.enabled and log.dir.location were saved into.
		new File(Settings.getPropertiesFilename()).delete();
	}

	// one polling pass as TemperatureUpdateTask builds it: probe names and their readings
	private static void pass(double... temps) {
		LogEntry entry = new LogEntry(System.currentTimeMillis());
		for (int i = 0; i < temps.length; i++)
			entry.insert("Probe " + i, temps[i]);
		AppLogger.log(entry);
	}

	private static File[] logs() {
		File[] files = logDir.listFiles();
		// The timestamp fields in the names are zero-padded, so sorting by name puts the files in
		// time order.
		Arrays.sort(files);
		return files;
	}

	@Test
	void changedReadingsOnlyAndANewFileWhenTheProbeCountChanges() throws Exception {
		Settings.setProperty("log.dir.location", logDir.getPath());
		Settings.setPropertyBoolean("logging.enabled", true);
		// Makes AppLogger act on the new directory and the enabled flag.
		AppLogger.stateChanged();
		pass(20.5, 21.0);
		pass(20.5, 21.0);
		pass(20.5, 21.25);
		pass(20.5, 21.25);

		assertEquals(1, logs().length);
		assertTrue(logs()[0].getName().matches("tmlog-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
		List<String> lines = Files.readAllLines(logs()[0].toPath());
		// Four passes with two distinct readings give a header plus 2 data lines.
		assertEquals(3, lines.size());
		// The column order of the two probes is not fixed, so either order is accepted.
		assertTrue(lines.get(0).matches("Timestamp;Probe [01];Probe [01]"));
		assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;.*"));
		assertTrue(lines.get(2).contains(String.format("%.4f", 21.25)));

		// the file name has whole seconds: wait for the next one
		long second = System.currentTimeMillis() / 1000;
		// Files created in the same second would share a name, so the test spins until the second
		// changes.
		while (System.currentTimeMillis() / 1000 == second)
			Thread.sleep(20);
		pass(20.5, 21.25, 19.0);
		assertEquals(2, logs().length);
		lines = Files.readAllLines(logs()[1].toPath());
		assertEquals(2, lines.size());
		// Timestamp plus three probe columns gives 4 fields.
		assertEquals(4, lines.get(0).split(";").length);
		assertTrue(lines.get(1).contains(String.format("%.4f", 19.0)));

		Settings.setPropertyBoolean("logging.enabled", false);
		AppLogger.stateChanged();
		assertFalse(AppLogger.logOpen());
		// Logging is off, so this single-probe pass creates no file and leaves the second file
		// unchanged.
		pass(1.0);
		assertEquals(2, logs().length);
		assertEquals(lines, Files.readAllLines(logs()[1].toPath()));
	}

	@Test
	void aPressureReadingEndsTheDataLine() {
		// A fixed time of 0 is used because only the data line is checked here.
		LogEntry entry = new LogEntry(0);
		entry.insert("Probe 0", 20.5);
		assertFalse(entry.getData().contains("745"));
		entry.insert(745.3);
		assertTrue(entry.getData().endsWith(";745.3"));
	}
}
