/*
 * Follows a first start with no port saved. Before the tests, start deletes any settings file,
 * starts the board process and the app, and records every status bar text into shown through a
 * listener on the FX thread. The seven ordered tests cover the splash and menus, then About, then
 * the system setup dialog. Each step builds on the settings the earlier tests left behind:
 * rejected input and Cancel, saving a port that starts the handshake, changed poll values, a port
 * that cannot open, and the return to the board's port. Dialogs are opened by their menu text
 * through open and closed through fire or okWithError.
 */
package ru.lanvilio.apps.tma;

import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.Harness.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.lanvilio.apps.tma.controllers.ApplicationController;
import ru.lanvilio.apps.tma.controllers.TempChartController;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.utility.Settings;

/* Start, About, system setup and poll parameters, then the setup dialog's port rules: the program
 * started with no port saved yet, the board stand-in running */
//
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartJobsTest {
	/* every text the status bar shows; a test empties it before it acts */
	private static final List<String> shown = new CopyOnWriteArrayList<String>();
	/**
	 * Taken once at start; its listener adds to shown from the FX thread, which is why shown is
	 * copy-on-write.
	 */
	private static ApplicationController.AppStatusBar status;
	
	@BeforeAll
	static void start() throws Exception {
		// other test classes save settings in the same folder
		new File(Settings.getPropertiesFilename()).delete();
		startBoard();
		startApp();
		status = TempMeterArduino.getApplicationController().getMessageBar();
		fx(() -> {
			status.textProperty().addListener((value, was, now) -> shown.add(now));
			return null;
		});
	}
	
	@Test
	@Order(1)
	void startShowsSplashThenMainWindowAskingForAPort() throws Exception {
		// The splash scene is built on the FX thread without being shown.
		Label splash = fx(() -> (Label) new SplashScreenLoader().createScene().lookup("#lbMessage"));
		assertEquals("TempMeter (c) Arduino v1.0.14", splash.getText());
		// TempMeterArduino.main names the same splash; its launch is refused here, the program runs already
		assertThrows(IllegalStateException.class, () -> TempMeterArduino.main(new String[0]));
		// The preloader property must name the same splash class.
		assertEquals(SplashScreenLoader.class, Class.forName(System.getProperty("javafx.preloader")));
		
		Stage main = TempMeterArduino.getPrimaryStage();
		assertEquals(text("key.app.title"), fx(() -> main.getTitle()));
		BorderPane root = (BorderPane) main.getScene().getRoot();
		MenuBar bar = (MenuBar) root.getTop();
		// Three menus, none of them empty.
		assertEquals(3, bar.getMenus().size());
		for (Menu menu : bar.getMenus())
			assertFalse(menu.getItems().isEmpty());
		// The handshake fails in the background, so the test waits for the message; the text may
		// carry a prefix.
		waitFor("the port message", () -> fx(() -> TempMeterArduino.getApplicationController().getMessageBar().getText())
				.endsWith(text("key.error.port.not.defined")));
	}
	
	@Test
	@Order(2)
	void aboutShowsTheVersionAndCloses() {
		// The About item and its window share one text key.
		Stage about = open("key.menu.Help.About", "key.menu.Help.About");
		assertEquals("1.0.14", ((Label) node(about, "lbVersion")).getText());
		fire(node(about, "btnClose"));
		assertFalse(fx(() -> about.isShowing()));
	}
	
	@Test
	@Order(3)
	void setupRefusesNonNumbersAndCancelKeepsThePortUndefined() {
		Stage setup = open("key.menu.Edit.Config", "key.setup.system.title");
		ChoiceBox<String> ports = node(setup, "portCB");
		assertTrue(fx(() -> ports.getItems().contains(PORT)));
		
		fx(() -> {
			((TextField) setup.getScene().lookup("#altitudeTF")).setText("high");
			return null;
		});
		// The alert's content names the altitude field; the setup dialog stays open.
		assertEquals(text("key.error.altitude.not.number"), okWithError(setup));
		fx(() -> {
			((TextField) setup.getScene().lookup("#altitudeTF")).setText("100");
			((TextField) setup.getScene().lookup("#convTF")).setText("7.5");
			return null;
		});
		assertEquals(text("key.error.conv.time.not.number"), okWithError(setup));
		assertTrue(fx(() -> setup.isShowing()));
		
		fx(() -> {
			status.clear();
			((ColorPicker) setup.getScene().lookup("#cpTempRise")).setValue(Color.RED);
			return null;
		});
		// Cancel must leave the edited rise colour unsaved, as the next assertion checks.
		fire(node(setup, "cancelBtn"));
		assertFalse(fx(() -> setup.isShowing()));
		// nothing edited is saved
		assertNull(Settings.getProperty("temp.display.color.rise"));
		// the handshake is tried again and finds no port
		waitFor("the port message", () -> fx(() -> status.getText()).endsWith(text("key.error.port.not.defined")));
	}
	
	@Test
	@Order(4)
	void setupSavesTheValuesOpensThePortAndStartsTheHandshake() {
		Stage setup = open("key.menu.Edit.Config", "key.setup.system.title");
		// An absolute path, so the saved value can be compared exactly.
		String logDir = new File("target/test-home/logs").getAbsolutePath();
		fx(() -> {
			((ChoiceBox<String>) setup.getScene().lookup("#portCB")).setValue(PORT);
			((TextField) setup.getScene().lookup("#altitudeTF")).setText("150");
			((ChoiceBox<Integer>) setup.getScene().lookup("#probeIntervalCB")).setValue(2000);
			((TextField) setup.getScene().lookup("#convTF")).setText("700");
			((ChoiceBox<Integer>) setup.getScene().lookup("#cbChartLenght")).setValue(20);
			((ColorPicker) setup.getScene().lookup("#cpTempRise")).setValue(Color.RED);
			((ColorPicker) setup.getScene().lookup("#cpTempFall")).setValue(Color.BLUE);
			((ColorPicker) setup.getScene().lookup("#cpTempUnchange")).setValue(Color.GRAY);
			((TextField) setup.getScene().lookup("#logLocationDir")).setText(logDir);
			return null;
		});
		// Emptied right before OK, so only texts caused by OK are checked.
		shown.clear();
		fire(node(setup, "okBtn"));
		assertFalse(fx(() -> setup.isShowing()));
		
		// Settings reaches tma.properties only when the program stops
		String[] saved = { "port.name", PORT, "port.selection.manual", "false", "pressure.altitude", "150",
				"polling.rate", "2000", "polling.conversion.time", "700", "chart.timeline.length", "20",
				"log.dir.location", logDir, "temp.display.color.rise", Color.RED.toString(),
				"temp.display.color.fall", Color.BLUE.toString(), "temp.display.color.unchanged", Color.GRAY.toString() };
		// Each pair is a key and its expected value; the key is the failure message.
		for (int idx = 0; idx < saved.length; idx += 2)
			assertEquals(saved[idx + 1], Settings.getProperty(saved[idx]), saved[idx]);
		// A chart length of 20 gives an interval of 20 × 60 = 1200.
		assertEquals(20 * 60, TempChartController.getChartInterval());
		
		expectBoard("status\\?");
		// Pin 4 and the 2000/700 poll values below reach the board in this handshake order.
		expectBoard("init, probes on pin 4");
		expectBoard("addresses\\? -> 3");
		expectBoard("POLLING start: every 2000 ms, conversion 700 ms");
		assertTrue(shown.stream().anyMatch(s -> s.endsWith(text("key.msg.system.port.is.ready"))), shown.toString());
		VBox displays = node(TempMeterArduino.getPrimaryStage(), "probePanel");
		// three probes and the pressure display
		waitFor("the probe displays", () -> fx(() -> displays.getChildren().size()) == 4);
	}
	
	@Test
	@Order(5)
	void setupSendsNewPollParametersAndAltitudeWithoutCheckingTheSamePort() throws Exception {
		Stage setup = open("key.menu.Edit.Config", "key.setup.system.title");
		fx(() -> {
			((ChoiceBox<Integer>) setup.getScene().lookup("#probeIntervalCB")).setValue(3000);
			((TextField) setup.getScene().lookup("#convTF")).setText("800");
			((TextField) setup.getScene().lookup("#altitudeTF")).setText("200");
			return null;
		});
		shown.clear();
		fire(node(setup, "okBtn"));
		// Polling is already running, so new values go out as a change, not a start.
		expectBoard("POLLING change: every 3000 ms, conversion 800 ms");
		expectBoard("ALTITUDE set to 200");
		// the dialog stores them itself at OK, so the save on the board's answer adds nothing seen here
		assertEquals("3000", Settings.getProperty("polling.rate"));
		assertEquals("800", Settings.getProperty("polling.conversion.time"));
		// once the tasks queued by OK have run, the status bar shows no port check
		CountDownLatch queued = new CountDownLatch(1);
		// The count-down runs only once the timer reaches it, after the tasks OK queued before it.
		TaskTimer.instance().scheduleTask(queued::countDown);
		assertTrue(queued.await(WAIT, TimeUnit.MILLISECONDS));
		// runLater runs in order, so this empty call lets any status updates queued before it
		// finish.
		fx(() -> null);
		assertFalse(shown.stream().anyMatch(s -> s.endsWith(text("key.msg.system.trying.port"))), shown.toString());
	}
	
	@Test
	@Order(6)
	void setupChecksATypedPortAndReportsOneThatCannotOpen() {
		// a negative stored rate leaves the interval unselected, and is kept
		Settings.setPropertyInt("polling.rate", -1);
		Stage setup = open("key.menu.Edit.Config", "key.setup.system.title");
		// Manual entry disables the port list and enables the text field.
		fire(node(setup, "cbPortManual"));
		assertTrue(fx(() -> setup.getScene().lookup("#portCB").isDisabled()));
		TextField typed = node(setup, "tfPortManual");
		assertFalse(fx(() -> typed.isDisabled()));
		fx(() -> {
			typed.setText("/dev/ttyNOSUCH");
			return null;
		});
		// The port that cannot open is reported after OK, yet the dialog closes and the typed port
		// and manual flag are kept.
		assertEquals(text("key.error.port.open.error"), okWithError(setup));
		assertFalse(fx(() -> setup.isShowing()));
		assertEquals("/dev/ttyNOSUCH", Settings.getProperty("port.name"));
		assertEquals("true", Settings.getProperty("port.selection.manual"));
		assertEquals("-1", Settings.getProperty("polling.rate"));
	}
	
	@Test
	@Order(7)
	void setupReopensTheBoardsPortAfterAPortThatCannotOpen() {
		Stage setup = open("key.menu.Edit.Config", "key.setup.system.title");
		// The manual flag is still on from test 6, so this fire turns it off again.
		fire(node(setup, "cbPortManual"));
		fx(() -> {
			((ChoiceBox<String>) setup.getScene().lookup("#portCB")).setValue(PORT);
			return null;
		});
		shown.clear();
		fire(node(setup, "okBtn"));
		// Waits until the board's port reports ready once more.
		waitFor("the port to open again", () -> shown.stream().anyMatch(s -> s.endsWith(text("key.msg.system.port.is.ready"))));
	}
	
	/* Fires a menu item of the main window, as a click on it does, and waits for the window it opens */
	//
	private static Stage open(String itemKey, String titleKey) {
		String label = text(itemKey);
		// Fires every item whose text matches, then waits for the window by its title.
		fx(() -> {
			for (Menu menu : ((MenuBar) ((BorderPane) TempMeterArduino.getPrimaryStage().getScene().getRoot()).getTop()).getMenus())
				for (MenuItem item : menu.getItems())
					if (label.equals(item.getText()))
						item.fire();
			return null;
		});
		return window(titleKey);
	}
	
	private static void fire(ButtonBase control) {
		fx(() -> {
			control.fire();
			return null;
		});
	}
	
	/* Presses OK, waits for the error alert, closes it; returns the alert's text */
	//
	private static String okWithError(Stage setup) {
		ButtonBase ok = node(setup, "okBtn");
		// Fired through later because the modal alert would block a call made through fx; the
		// alert's content text is returned, not its header.
		later(ok::fire);
		DialogPane alert = alert();
		String message = alert.getContentText();
		fire((ButtonBase) alert.lookupButton(ButtonType.OK));
		return message;
	}
}
