/*
 * Checks the shutdown path in one test. With a saved controller on pin 8 that engages at start,
 * File → Close must switch that pin off, send the board its down command, end the JavaFX thread,
 * clear the shared device operations and write the settings file again. The settings file is
 * deleted before the close, so the file read afterwards can only have come from shutdown.
 */
package ru.lanvilio.apps.tma;

import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.Harness.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.utility.Settings;

/* Exit: File → Close with a controller engaged; the program ends, this JVM does not */
//
class ExitJobTest {
	
	@Test
	void closeSwitchesOffSendsDownSavesAndEnds() throws Exception {
		startBoard();
		String ctrl = "ctrl." + ProbeJobsTest.A1;
		saveSettings("port.name", PORT, ctrl + ".enabled", "true", ctrl + ".pin", "8", ctrl + ".temp.on", "10");
		startApp();
		expectBoard("PIN 8 -> HIGH");
		File file = new File(Settings.getPropertiesFilename());
		assertTrue(file.delete());
		// The FX thread is captured first; its death is the sign that the program has ended.
		Thread fxThread = fx(Thread::currentThread);
		MenuItem close = fx(() -> ProbeJobsTest.mainItem("fileClose"));
		ProbeJobsTest.on(close::fire);
		expectBoard("PIN 8 -> LOW");
		expectBoard("down");
		waitFor("the program's end", () -> !fxThread.isAlive());
		assertNull(DeviceAdapter.getOperations());
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			saved.load(in);
		}
		file.delete();
		assertEquals(PORT, saved.getProperty("port.name"));
		assertEquals("8", saved.getProperty(ctrl + ".pin"));
	}
}
