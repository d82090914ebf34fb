/*
 * Drives the running program end to end in one ordered run. Before any test, start launches the
 * board process, writes a settings file with the port, display slots, a custom name, a correction,
 * a disabled probe, chart, pressure and logging options, and then launches the app. The seven
 * tests run in @Order sequence against that one program, and later tests rely on state the earlier
 * ones leave behind, such as the display order swapped in test 5. Helpers read the right-hand VBox
 * of the main window on the JavaFX thread through fx and match displays by their #probeName label.
 * Board traffic is driven and checked with tellBoard and expectBoard.
 */
package ru.lanvilio.apps.tma;

import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.Harness.*;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.lanvilio.apps.tma.controllers.TempMeterDisplayController;
import ru.lanvilio.apps.tma.utility.Settings;

/* Handshake and displays, live temperatures, the temperature chart, pressure, reorder, logging and
 * the poll watchdog: the program started with a saved port and probe settings, against the
 * stand-in's three probes (addresses as it prints them) and its pressure sensor */
//
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DisplayJobsTest {
	/**
	 * The saved settings are keyed by these addresses, and a display shows the address when no
	 * custom name is saved.
	 */
	static final String A1 = "28115A3C0700007A", A2 = "28225A3C070000CE", A3 = "28335A3C070000A2";
	/**
	 * Set in start and read by test 6, which expects the program itself to have created the
	 * folder.
	 */
	static File logDir;
	
	@BeforeAll
	static void start() throws IOException {
		// The board must start first because startBoard may move PORT to a free device name, and
		// the settings must name that final port.
		startBoard();
		// a log folder that does not exist yet, as on a first run
		logDir = new File(Files.createTempDirectory(Paths.get("target"), "logs").toFile(), "new");
		// The ids 2, 0 and 1 put A2 first, A3 second and A1 ("Mash") third, which test 1 checks. A
		// chart length of 2 gives test 3's 120000 ms axis span, and only A1 and A2 are logged,
		// which shapes test 6's header.
		saveSettings("port.name", PORT, "probe." + A1 + ".id", "2", "probe." + A2 + ".id", "0",
				"probe." + A3 + ".id", "1", "probe." + A1 + ".customName", "Mash",
				"probe." + A2 + ".userTempCorr", "0.5", "probe." + A3 + ".disabled", "true",
				"probe." + A1 + ".useOnChart", "true", "probe." + A1 + ".chartColor", "0x0000FF",
				"chart.timeline.length", "2", "pressure.altitude", "150", "logging.enabled", "true",
				"log.dir.location", logDir.getPath(), "probe." + A1 + ".logTemp", "true",
				"probe." + A2 + ".logTemp", "true");
		// startApp returns once the window shows, before the displays exist, so test 1 waits on
		// the board's handshake lines before it looks at them.
		startApp();
	}
	
	/**
	 * Copies the children into a new list on the FX thread, so callers can walk it from the test
	 * thread while the scene changes; the list also holds the pressure display, which has no
	 * #probeName.
	 */
	static List<Node> displays() {
		return fx(() -> new ArrayList<Node>(((VBox) ((BorderPane) TempMeterArduino.getPrimaryStage()
				.getScene().getRoot()).getRight()).getChildren()));
	}
	
	static List<String> names() {
		// Fetched outside the fx block below, because fx called on the FX thread would wait on the
		// very thread it needs and stall until its timeout.
		List<Node> displays = displays();
		return fx(() -> {
			List<String> names = new ArrayList<String>();
			for (Node display : displays)
				if (display.lookup("#probeName") != null)
					names.add(((Label) display.lookup("#probeName")).getText());
			return names;
		});
	}
	
	/**
	 * Probe names and displays share indices only while every probe display comes before the
	 * pressure display, as test 1 confirms; an unknown name gives indexOf -1, and get then throws.
	 */
	static Node display(String name) {
		return displays().get(names().indexOf(name));
	}
	
	static String shown(Node display, String fxId) {
		return fx(() -> ((Text) display.lookup("#" + fxId)).getText());
	}
	
	/**
	 * Reads only the chart's first series and returns 0 while it is empty, so a waitFor condition
	 * keeps polling instead of throwing.
	 */
	static double lastPoint(String chartId) {
		LineChart<Number, Number> chart = node(TempMeterArduino.getPrimaryStage(), chartId);
		return fx(() -> {
			List<XYChart.Data<Number, Number>> data = chart.getData().get(0).getData();
			return data.isEmpty() ? 0 : data.get(data.size() - 1).getYValue().doubleValue();
		});
	}
	
	/**
	 * Wraps the checked exception so the method can be used inside a BooleanSupplier passed to
	 * waitFor.
	 */
	static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	@Test
	@Order(1)
	void handshakeBuildsDisplaysInSavedOrderAndStartsPolling() {
		// expectBoard drops every line before a match, so these four lines must appear in this
		// order.
		expectBoard("status\\? -> not initialised");
		expectBoard("init, probes");
		expectBoard("addresses\\? -> 3 probe\\(s\\) " + A1 + " " + A2 + " " + A3);
		expectBoard("POLLING start");
		
		// Sorted by saved id: A2 (0), A3 (1), then A1 under its custom name.
		assertEquals(List.of(A2, A3, "Mash"), names());
		// Index 3 is the pressure display, which comes after the three probes.
		assertNotNull(displays().get(3).lookup("#pressureValue"));
		assertNotNull(node(TempMeterArduino.getPrimaryStage(), "pressureChart"));
		assertNotNull(node(TempMeterArduino.getPrimaryStage(), "tempChart"));
	}
	
	@Test
	@Order(2)
	void reportsUpdateEnabledDisplaysWithUserCorrection() throws IOException {
		Node second = display(A2), disabled = display(A3);
		// Probe 3 is disabled, so its 40 must not show; probe 2's 30.25 plus the saved correction
		// of 0.5 gives 30.75.
		tellBoard("t 3 40");
		tellBoard("t 2 30.25");
		waitFor("probe 2 corrected", () -> shown(second, "tempValue").equals(String.format("%.3f", 30.75)));
		tellBoard("t 2 31");
		// 31 + 0.5 = 31.5, which is above the previous 30.75, so the reading must take the rising
		// paint.
		waitFor("probe 2 rising", () -> shown(second, "tempValue").equals(String.format("%.3f", 31.5)));
		assertEquals(TempMeterDisplayController.TEMP_RAISE_PAINT, fx(() -> ((Text) second.lookup("#tempValue")).getFill()));
		// Mash is not sent a reading in this test, so it still shows 20.000.
		assertEquals(String.format("%.3f", 20.0), shown(display("Mash"), "tempValue"));
		assertEquals(String.format("%.3f", 0.0), shown(disabled, "tempValue"));
		// The disabled probe's display is dimmed to 0.3 and keeps 0.000.
		assertEquals(0.3, fx(() -> disabled.getOpacity()));
	}
	
	@Test
	@Order(3)
	void chartedProbeIsPlottedInItsColourOverTheChartLength() throws IOException {
		// Probe 1 is A1, the only probe saved with useOnChart.
		tellBoard("t 1 24.5");
		waitFor("the chart point", () -> lastPoint("tempChart") == 24.5);
		LineChart<Number, Number> chart = node(TempMeterArduino.getPrimaryStage(), "tempChart");
		assertEquals(1, fx(() -> chart.getData().size()));
		assertTrue(fx(() -> chart.getData().get(0).getNode().getStyle()).contains("-fx-stroke: #0000FF"));
		NumberAxis time = (NumberAxis) chart.getXAxis();
		// The saved chart length of 2 gives an axis span of 2 × 60 × 1000 = 120000.
		assertEquals(120000, fx(() -> time.getUpperBound() - time.getLowerBound()));
	}
	
	@Test
	@Order(4)
	void altitudeIsSentAndPressureReportsUpdateDisplayAndChart() throws IOException {
		// The board answers "state" with a line that includes the altitude it was sent from
		// pressure.altitude.
		tellBoard("state");
		expectBoard("altitude 150,");
		Node pressure = displays().get(3);
		assertEquals("150", shown(pressure, "altitudeValue"));
		tellBoard("p 745.3");
		// Display and chart are checked in one condition, so waitFor retries until both carry
		// 745.3.
		waitFor("the pressure", () -> shown(pressure, "pressureValue").equals("745.3") && lastPoint("pressureChart") == 745.3);
	}
	
	@Test
	@Order(5)
	void hoverAndDownArrowSwapDisplaysAndSaveTheOrder() {
		// After test 1 the first display is A2's.
		Node first = displays().get(0);
		fx(() -> {
			// The handlers are called directly with a null event, so this works only while they do
			// not read the event.
			first.getOnMouseEntered().handle(null);
			return null;
		});
		Node up = first.lookup("#cirUp"), down = first.lookup("#cirDown");
		// For the top display, the up arrow must be disabled and the down arrow enabled and
		// visible.
		assertTrue(fx(() -> up.isDisabled() && !down.isDisabled() && down.getOpacity() > 0));
		fx(() -> {
			down.getOnMouseClicked().handle(null);
			return null;
		});
		// Pressing down on the first display swaps it with the second, so A3 moves to the top.
		waitFor("the swap", () -> names().equals(List.of(A3, A2, "Mash")));
		Node top = displays().get(0);
		// The dim opacity belongs to the node, so the disabled A3 display is still at 0.3 after
		// the move.
		assertEquals(0.3, fx(() -> top.getOpacity()));
		// The new order is written back as the probes' ids.
		assertEquals("0", Settings.getProperty("probe." + A3 + ".id"));
		assertEquals("1", Settings.getProperty("probe." + A2 + ".id"));
	}
	
	@Test
	@Order(6)
	void logOpenedAtStartHasNamesHeaderAndChangedReadings() throws IOException {
		// Exactly one file must exist, opened at start in the folder the program had to create.
		File[] logs = logDir.listFiles((dir, name) -> name.matches("tmlog-.*\\.log"));
		assertEquals(1, logs.length);
		tellBoard("t 1 25.75");
		// The log writes readings with four decimals; the file is written in the background, so
		// the test polls until the line appears.
		String reading = String.format("%.4f", 25.75);
		waitFor("the changed reading", () -> lines(logs[0]).stream().anyMatch(line -> line.contains(reading)));
		String header = lines(logs[0]).get(0);
		// The order of the Mash and A2 columns is not fixed. A3 is not logged, so it has no
		// column.
		assertTrue(header.matches("Timestamp;(Mash;" + A2 + "|" + A2 + ";Mash);Pressure"), header);
	}
	
	@Test
	@Order(7)
	void stalledPollingIsReportedAndTheHandshakeRestarts() throws Exception {
		// A copy-on-write list is used because the listener adds on the FX thread while the test
		// thread streams it.
		List<String> messages = new CopyOnWriteArrayList<String>();
		fx(() -> {
			TempMeterArduino.getApplicationController().getMessageBar().textProperty()
					.addListener((value, old, text) -> messages.add(text));
			return null;
		});
		// "silence" makes the board stop sending its reports.
		tellBoard("silence");
		// the watchdog looks every 5 s for reports older than 10 s: longer than waitFor waits
		long end = System.currentTimeMillis() + 30000;
		// Status texts may carry a prefix, hence endsWith.
		while (messages.stream().noneMatch(m -> m.endsWith(text("key.error.poll.stalled")))) {
			assertTrue(System.currentTimeMillis() < end, "no stall message");
			Thread.sleep(100);
		}
		// On restart the board reports itself initialised, the program sends down, and the
		// handshake runs again.
		expectBoard("status\\? -> initialised");
		expectBoard("down: polling stopped");
		expectBoard("init, probes");
		// "resume" restarts the board's reports, and a fresh Mash reading proves polling works
		// again.
		tellBoard("resume");
		tellBoard("t 1 27");
		waitFor("reports after the restart", () -> shown(display("Mash"), "tempValue").equals(String.format("%.3f", 27.0)));
	}
}
