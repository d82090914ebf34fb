/*
 * Runs the probe and control features in order against one running program. Before the tests,
 * start saves a controller on A2's pin 9 and an alarm at 40 for A3, launches the app and keeps the
 * A1 and A3 display nodes in p1 and p3. The tests act through display context menus and dialogs
 * and press OK through ok, which returns the header of an error alert it closes, or null once the
 * dialog has closed. State carries across tests; for example, probe 1's reading of 31 from test 3
 * is what switches the pin in test 5. After the last test, the settings file is deleted.
 */
package ru.lanvilio.apps.tma;

import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.Harness.*;

import java.io.File;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.lanvilio.apps.tma.controllers.ControllerRegistry;
import ru.lanvilio.apps.tma.controllers.TempMeterDisplayController;
import ru.lanvilio.apps.tma.utility.Settings;

/* Probe setup, the temperature alarm, control setup, probe control, the hob panel and the setup
 * dialogs' rules, in one run against the stand-in's three probes; probe 3 is saved with an alarm
 * at 40 */
//
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProbeJobsTest {
	// the stand-in's probe addresses
	static final String A1 = "28115A3C0700007A", A2 = "28225A3C070000CE", A3 = "28335A3C070000A2";
	/**
	 * Found once in start by their address labels; test 2 renames p1 and later checks the same
	 * node, so the program keeps these nodes.
	 */
	static Node p1, p3;
	
	@BeforeAll
	static void start() throws Exception {
		startBoard();
		saveSettings("port.name", PORT, "ctrl." + A2 + ".enabled", "true", "ctrl." + A2 + ".pin", "9",
				"probe." + A3 + ".useAlarm", "true", "probe." + A3 + ".alarmTemp", "40");
		startApp();
		// startApp returns when the window shows, before the three probe controllers exist.
		waitFor("the displays", () -> fx(() -> TempMeterArduino.getApplicationController().getTempProbeControllers().size() == 3));
		for (Node p : fx(() -> ((VBox) ((BorderPane) TempMeterArduino.getPrimaryStage().getScene().getRoot()).getRight()).getChildren())) {
			// Displays without a Label under #probeName, such as the pressure display, give "".
			String name = fx(() -> p.lookup("#probeName") instanceof Label ? ((Label) p.lookup("#probeName")).getText() : "");
			if (name.equals(A1))
				p1 = p;
			if (name.equals(A3))
				p3 = p;
		}
	}
	
	@AfterAll
	static void forget() {
		// Removes the settings saved during this run.
		new File(Settings.getPropertiesFilename()).delete();
	}
	
	@SuppressWarnings("unchecked")
	static <T extends Node> T n(Window w, String fxId) {
		return (T) w.getScene().lookup("#" + fxId);
	}
	
	/**
	 * A Runnable form of fx that blocks until the action has run on the FX thread.
	 */
	static void on(Runnable action) {
		fx(() -> {
			action.run();
			return null;
		});
	}
	
	/**
	 * Joins the values with spaces; for example, prefix "ctrl.hob.pin." with plus, minus and
	 * switch gives "11 0 12", and a missing key shows as "null".
	 */
	static String saved(String prefix, String... keys) {
		String values = "";
		for (String key : keys)
			values += " " + Settings.getProperty(prefix + key);
		return values.trim();
	}
	
	/**
	 * Searches only the top-level items of each main menu and returns null when none has that id;
	 * callers run it on the FX thread.
	 */
	static MenuItem mainItem(String fxId) {
		for (Menu m : ((MenuBar) ((BorderPane) TempMeterArduino.getPrimaryStage().getScene().getRoot()).getTop()).getMenus())
			for (MenuItem i : m.getItems())
				if (fxId.equals(i.getId()))
					return i;
		return null;
	}
	
	/* Opens a display's context menu and fires the item with that text key; false if it is not offered */
	//
	static boolean menu(Node display, String key) {
		return fx(() -> menuNow(display, key));
	}
	
	/* The same, called on the JavaFX thread */
	//
	static boolean menuNow(Node display, String key) {
		// The request event makes the display open its menu, which is then taken from the open
		// windows and hidden at once, before its items are matched by their localized text.
		Event.fireEvent(display, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null));
		ContextMenu cm = (ContextMenu) Window.getWindows().filtered(w -> w instanceof ContextMenu).get(0);
		cm.hide();
		for (MenuItem i : cm.getItems())
			if (text(key).equals(i.getText())) {
				i.fire();
				return true;
			}
		return false;
	}
	
	static Stage dialog(String fxId) {
		// A one-slot array, because the lambda cannot assign a local variable.
		Stage[] found = new Stage[1];
		waitFor("a dialog with " + fxId, () -> (found[0] = fx(() -> (Stage) Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene().lookup("#" + fxId) != null).findFirst().orElse(null))) != null);
		return found[0];
	}
	
	/* Presses OK: the error alert's header (the alert closed, the dialog still open), or null once the dialog closed */
	//
	static String ok(Stage dialog) {
		Button ok = n(dialog, "btnOk");
		// Fired through later, because OK may open a modal alert, and fx would then block until
		// the alert closed.
		later(ok::fire);
		String[] header = new String[1];
		waitFor("an alert or the dialog closing", () -> fx(() -> {
			for (Window w : Window.getWindows())
				if (w.getScene().getRoot() instanceof DialogPane) {
					DialogPane alert = (DialogPane) w.getScene().getRoot();
					header[0] = alert.getHeaderText();
					((Button) alert.lookupButton(ButtonType.OK)).fire();
					return true;
				}
			return !dialog.isShowing();
		}));
		// Checks that either no alert appeared or the dialog stayed open behind the alert.
		assertTrue(header[0] == null || fx(dialog::isShowing));
		return header[0];
	}
	
	@Test
	@Order(1)
	void savedControllerPinIsSwitchedOffAtStart() {
		// The saved controller's pin 9 is switched off at start.
		expectBoard("PIN 9 -> LOW");
		// Controllers are registered under the address, a dash and the pin.
		assertTrue(ControllerRegistry.instance().controllerExists(A2 + "-9"));
	}
	
	@Test
	@Order(2)
	void probeSetupRejectsBadInputThenSavesAndShows() {
		// the board is asked for the probes' resolutions in no fixed order
		waitFor("the board's resolution", () -> "0.0625".equals(Settings.getProperty("probe." + A1 + ".resolution")));
		assertTrue(menu(p1, "key.probe.config.contextMenuItem1"));
		Stage d = dialog("tfProbeName");
		TextField name = n(d, "tfProbeName"), alarm = n(d, "tfAlarmValue");
		// the dialog offers the resolution the board reported
		assertEquals(0.0625, ((ComboBox<Double>) n(d, "cbProbeResolution")).getValue());
		// A name this long is refused with the name-too-long header.
		on(() -> name.setText("Kettle 0123456789"));
		assertEquals(text("key.error.probeNameTooLong.header"), ok(d));
		on(() -> {
			name.setText("Kettle");
			((CheckBox) n(d, "cbSetAlarm")).fire();
			alarm.setText("151");
		});
		assertEquals(text("key.error.alarmTempDoesNotCorrect.header"), ok(d));
		on(() -> alarm.setText("warm"));
		assertEquals(text("key.error.alarmTempDoesNotCorrect.header"), ok(d));
		on(() -> {
			alarm.setText("30");
			((ComboBox<Double>) n(d, "cbProbeResolution")).setValue(0.25);
			((CheckBox) n(d, "cbUseOnGraph")).fire();
			((ColorPicker) n(d, "cpGraphColor")).setValue(Color.RED);
			((CheckBox) n(d, "cbLogProbe")).fire();
			((CheckBox) n(d, "cbTempCorrectTable")).fire();
			((TextField) n(d, "tfUserTempCorrection")).setText("0.5");
		});
		assertNull(ok(d));
		// The colour is stored in Color.toString form and the temperatures as doubles, so 30 is
		// saved as "30.0".
		assertEquals("false Kettle 0.25 true 0xff0000ff true true 30.0 true 0.5", saved("probe." + A1 + ".", "disabled",
				"customName", "resolution", "useOnChart", "chartColor", "logTemp", "useAlarm", "alarmTemp", "useTableTempCorr", "userTempCorr"));
		// The resolution of 0.25 chosen in the dialog reaches the board as its 10-bit setting.
		expectBoard("RESOLUTION " + A1 + " set to 10 bits");
		waitFor("the name and resolution shown", () -> fx(() -> ((Label) p1.lookup("#probeName")).getText().equals("Kettle")
				&& ((Text) p1.lookup("#resolutionValue")).getText().equals("0.25")));
	}
	
	@Test
	@Order(3)
	void alarmBlinksUntilStopped() throws Exception {
		TempMeterDisplayController c = fx(() -> TempMeterArduino.getApplicationController().getTempProbeController(A1));
		TempMeterDisplayController c3 = fx(() -> TempMeterArduino.getApplicationController().getTempProbeController(A3));
		// the file that the sound card stand-in, stubs/asound.conf, plays into
		File sound = new File("target/alarm-sound.wav");
		sound.delete();
		// 31 is above A1's new alarm of 30 from test 2, and 41 is above A3's saved 40.
		tellBoard("t 1 31");
		tellBoard("t 3 41");
		waitFor("the alarms", () -> c.isAlarming() && c3.isAlarming());
		// While alarming, the reading's opacity alternates between 0 and 1.
		waitFor("the reading to blink off", () -> fx(c::getTempOpacity) == 0.0);
		waitFor("the reading to blink on", () -> fx(c::getTempOpacity) == 1.0);
		waitFor("the alarm sound", () -> sound.length() > 0);
		// stopped while hidden, and while probe 3 still alarms, its reading shows again
		waitFor("the reading to blink off", () -> fx(() -> c.getTempOpacity() == 0.0 && menuNow(p1, "key.probe.config.contextMenuItem2")));
		assertTrue(c3.isAlarming());
		assertTrue(menu(p3, "key.probe.config.contextMenuItem2"));
		assertEquals(1.0, fx(c::getTempOpacity));
		assertFalse(c.isAlarming());
		// Stopping the alarm also turns off useAlarm, clears the shown alarm value and removes the
		// stop item from the menu.
		assertEquals("false", Settings.getProperty("probe." + A1 + ".useAlarm"));
		assertEquals("", fx(() -> ((Text) p1.lookup("#txAlarmValue")).getText()));
		assertFalse(menu(p1, "key.probe.config.contextMenuItem2"));
	}
	
	@Test
	@Order(4)
	void controlSetupRejectsOffAboveOnThenSavesAndRegisters() {
		// The third item opens control setup.
		assertTrue(menu(p1, "key.probe.config.contextMenuItem3"));
		Stage d = dialog("cbPin");
		on(() -> {
			((CheckBox) n(d, "cbCtrlEnable")).setSelected(true);
			((ChoiceBox<Integer>) n(d, "cbPin")).setValue(7);
			((ChoiceBox<String>) n(d, "cbPinLevel")).setValue("LOW");
			((TextField) n(d, "tfTempOn")).setText("25");
			((CheckBox) n(d, "cbCtrlOffEnable")).setSelected(true);
			((TextField) n(d, "tfTempOff")).setText("30");
		});
		// An off temperature of 30 above the on temperature of 25 is refused; 24 is accepted.
		assertEquals(text("key.error.control.setup.header"), ok(d));
		on(() -> ((TextField) n(d, "tfTempOff")).setText("24"));
		assertNull(ok(d));
		assertEquals("true 7 LOW 25.0 true 24.0", saved("ctrl." + A1 + ".", "enabled", "pin", "pin.level", "temp.on",
				"ctrl.off.enabled", "temp.off"));
		// Saving registers a controller under A1 and the new pin 7.
		assertTrue(ControllerRegistry.instance().controllerExists(A1 + "-7"));
	}
	
	@Test
	@Order(5)
	void controlSwitchesThePinByTemperature() throws Exception {
		// probe 1 still reads 31, above the on temperature; the pin is active LOW
		expectBoard("PIN 7 -> LOW");
		// Only the lamp's fill is checked: red while the control is engaged, green once it is
		// enabled but off.
		Shape lamp = fx(() -> (Shape) p1.lookup("#ctrlDot"));
		waitFor("the engaged lamp", () -> fx(lamp::getFill).equals(Color.web("0xdd1010")));
		// 20 is below both 25 and 24, so the active-LOW pin goes HIGH.
		tellBoard("t 1 20");
		expectBoard("PIN 7 -> HIGH");
		waitFor("the enabled lamp", () -> fx(lamp::getFill).equals(Color.web("#52aa52")));
	}
	
	@Test
	@Order(6)
	void hobPanelSendsImpulsesToTheChosenPins() {
		// mainItem runs inside fx, and the item is then fired on the FX thread through on.
		on(fx(() -> mainItem("miHobCtrl"))::fire);
		Stage panel = dialog("btnPlus");
		Button plus = n(panel, "btnPlus"), minus = n(panel, "btnMinus"), swtch = n(panel, "btnSwitch");
		// All three buttons stay disabled until pins are chosen.
		assertTrue(fx(() -> plus.isDisabled() && minus.isDisabled() && swtch.isDisabled()));
		on(((Button) n(panel, "btnSetup"))::fire);
		Stage setup = dialog("cbPlusPin");
		on(() -> {
			((ChoiceBox<Integer>) n(setup, "cbPlusPin")).setValue(11);
			((ChoiceBox<Integer>) n(setup, "cbMinusPin")).setValue(0);
			((ChoiceBox<Integer>) n(setup, "cbSwitchPin")).setValue(12);
			((Button) n(setup, "btnOk")).fire();
		});
		assertEquals("11 0 12", saved("ctrl.hob.pin.", "plus", "minus", "switch"));
		for (Button b : new Button[] { plus, swtch }) {
			// each press waits for the board's answer
			assertTrue(fx(() -> {
				b.fire();
				return plus.isDisabled() && swtch.isDisabled();
			}));
			expectBoard("PIN " + (b == plus ? 11 : 12) + " impulse");
			waitFor("the board's answer", () -> fx(() -> !b.isDisabled()));
		}
		assertTrue(fx(minus::isDisabled));
	}
	
	@Test
	@Order(7)
	void probeDialogRules() {
		assertTrue(menu(p3, "key.probe.config.contextMenuItem1"));
		Stage d = dialog("tfProbeName");
		TextField corr = n(d, "tfUserTempCorrection");
		on(() -> {
			// The second text is not accepted, so the field keeps -1.5.
			corr.setText("-1.5");
			corr.setText("-1.5x");
		});
		assertEquals("-1.5", fx(corr::getText));
		on(() -> {
			// a lone sign counts as no correction
			corr.setText("-");
			// not checked while the alarm is off
			((TextField) n(d, "tfAlarmValue")).setText("hot");
			((CheckBox) n(d, "disableProbeCB")).fire();
		});
		// Disabling the probe disables the other fields as well.
		assertTrue(fx(() -> n(d, "tfProbeName").isDisabled() && n(d, "cbSetAlarm").isDisabled() && n(d, "cpGraphColor").isDisabled()));
		assertNull(ok(d));
		// The lone "-" is saved as 0.0; useAlarm is false because the alarm was stopped in test 3.
		assertEquals("true false 0.0", saved("probe." + A3 + ".", "disabled", "useAlarm", "userTempCorr"));
		waitFor("the dimmed display", () -> fx(p3::getOpacity) == 0.3);
	}
	
	@Test
	@Order(8)
	void controlDialogRules() {
		// Opens control setup for the now disabled A3.
		assertTrue(menu(p3, "key.probe.config.contextMenuItem3"));
		Stage d = dialog("cbPin");
		String rejected = text("key.error.control.setup.header");
		// checked even while control is off
		on(() -> ((TextField) n(d, "tfTempOn")).setText("x"));
		assertEquals(rejected, ok(d));
		on(() -> {
			((TextField) n(d, "tfTempOn")).setText("25");
			((CheckBox) n(d, "cbDelayOnEnable")).setSelected(true);
			((CheckBox) n(d, "cbDeltaOnEnable")).setSelected(true);
			((TextField) n(d, "tfTempDeltaOn")).setText("0");
		});
		// An on-delta of 0 is refused while delta is enabled.
		assertEquals(rejected, ok(d));
		on(() -> {
			((TextField) n(d, "tfTempDeltaOn")).setText("1");
			((CheckBox) n(d, "cbCtrlOffEnable")).setSelected(true);
			((TextField) n(d, "tfTempOff")).setText("20");
			((CheckBox) n(d, "cbDelayOffEnable")).setSelected(true);
			((CheckBox) n(d, "cbDeltaOffEnable")).setSelected(true);
			((TextField) n(d, "tfTempDeltaOff")).setText("0");
		});
		// An off-delta of 0 is refused in the same way.
		assertEquals(rejected, ok(d));
		// the off side is not checked while off control is off
		on(() -> {
			((CheckBox) n(d, "cbCtrlOffEnable")).setSelected(false);
			((TextField) n(d, "tfTempOff")).setText("x");
		});
		assertNull(ok(d));
	}
}
