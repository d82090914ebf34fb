/*
 * Covers how Settings looks up and saves values. A properties file is written under Settings' own
 * location, and lookups are checked against it: file values come first, the caller's default is
 * used for an absent key, and a system property wins over both. Saving is checked for writing the
 * values set here together with the values loaded from the file, even after the folder and file
 * have been deleted. Both the file and its folder are removed afterwards.
 */
package ru.lanvilio.apps.tma.utility;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsTest {

	/**
	 * Both paths come from Settings, so the test writes where Settings reads.
	 */
	private static final File dir = new File(Settings.getPropertyFileLocation());
	private static final File file = new File(Settings.getPropertiesFilename());

	// a file saved by an earlier run, written before Settings first reads it
	@BeforeAll
	static void savedFile() throws IOException {
		dir.mkdirs();
		try (Writer w = new FileWriter(file)) {
			w.write("polling.rate=5\nlog.dir.location=/tmp/logs\nport.selection.manual=true\n");
		}
	}

	@AfterAll
	static void clean() {
		file.delete();
		dir.delete();
	}

	@Test
	void fileValuesThenDefaultsWithSystemPropertiesFirst() {
		// The file sits in a .TempMeter folder and is named tma.properties.
		assertTrue(file.getPath().endsWith(".TempMeter" + File.separator + "tma.properties"));
		assertEquals(5, Settings.getPropertyInt("polling.rate", 1));
		assertEquals("/tmp/logs", Settings.getProperty("log.dir.location", ""));
		assertTrue(Settings.getPropertyBoolean("port.selection.manual", false));

		// An absent key with no default gives null.
		assertNull(Settings.getProperty("port.name"));
		assertEquals("0xCCCC00", Settings.getProperty("temp.display.color.unchanged", "0xCCCC00"));
		assertEquals(7, Settings.getPropertyInt("measurement.period", 7));
		// The int default 100 comes back as the double 100.0.
		assertEquals(100.0, Settings.getPropertyDouble("probe.X.alarmTemp", 100));
		assertFalse(Settings.getPropertyBoolean("logging.enabled.default", false));

		System.setProperty("polling.rate", "9");
		// port.name is absent from the file, so the null default is replaced only by the system
		// property.
		System.setProperty("port.name", "/dev/ttyS9");
		try {
			assertEquals(9, Settings.getPropertyInt("polling.rate", 1));
			assertEquals("/dev/ttyS9", Settings.getProperty("port.name", null));
		} finally {
			// Cleared so that the other test sees the file's own values.
			System.clearProperty("polling.rate");
			System.clearProperty("port.name");
		}
	}

	@Test
	void changesAreSavedWithTheLoadedValuesAndTheFolderIsMadeAgain() throws IOException {
		Settings.setPropertyInt("chart.timeline.length", 30);
		Settings.setPropertyDouble("probe.X.userTempCorr", -0.5);
		Settings.setPropertyBoolean("logging.enabled", true);
		assertEquals(30, Settings.getPropertyInt("chart.timeline.length", 0));

		// Removing the file and its folder checks that saving recreates the folder; saveProperties
		// returns true on success.
		file.delete();
		dir.delete();
		assertTrue(Settings.saveProperties());

		// what the next start loads
		Properties saved = new Properties();
		try (Reader r = new FileReader(file)) {
			saved.load(r);
		}
		assertEquals("30", saved.getProperty("chart.timeline.length"));
		assertEquals("-0.5", saved.getProperty("probe.X.userTempCorr"));
		assertEquals("true", saved.getProperty("logging.enabled"));
		// polling.rate and log.dir.location were never set in this test, but they are saved
		// because they were loaded from the file.
		assertEquals("5", saved.getProperty("polling.rate"));
		assertEquals("/tmp/logs", saved.getProperty("log.dir.location"));
	}
}
