/*
 * Runs TemperatureProbeProxy against a real TempMeterDisplayController loaded from the
 * application's FXML. It checks that per-probe settings correct readings, that resolution replies
 * reach the display and Settings, and how order and the disabled flag appear. Settings keys carry
 * the probe address as 16 hex digits, so probe(1) reads keys under probe.2800000000000001. The
 * JavaFX toolkit is started once for the class, before any display is loaded.
 */
package ru.lanvilio.apps.tma.adapters;

import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.Harness.fx;

import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.GetProbeResolutionHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.SetProbeResolutionHandler;
import ru.lanvilio.apps.tma.controllers.TempMeterDisplayController;
import ru.lanvilio.apps.tma.utility.Settings;

class TemperatureProbeProxyTest {

	private FXMLLoader loader;

	@BeforeAll
	static void toolkit() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		Platform.startup(started::countDown);
		started.await();
	}

	// a probe display built as ApplicationController builds one; the test keeps the loader, as the
	// proxy holds its display only weakly
	private TemperatureProbeProxy probe(int id) throws Exception {
		// The address is 0x28, six zero bytes, then id as the last byte; id 4 gives the key prefix
		// probe.2800000000000004.
		TemperatureProbeProxy proxy = new TemperatureProbeProxy(new ProbeAddress(new byte[] {0x28, 0, 0, 0, 0, 0, 0, (byte) id}));
		fx(() -> {
			loader = new FXMLLoader(TempMeterArduino.class.getResource("/ru/lanvilio/apps/tma/TempMeterDisplay.fxml"),
					ResourceBundle.getBundle(TempMeterArduino.LANG_BUNDLE_NAME, TempMeterArduino.LOCALE));
			loader.load();
			proxy.setController(loader.getController());
			return ((TempMeterDisplayController) loader.getController()).setProxy(proxy);
		});
		return proxy;
	}

	/**
	 * Builds a reply with a one-byte payload; seq is left as Packet builds it.
	 */
	private static Packet reply(int cmd, int data) {
		Packet p = new Packet();
		p.cmd = (byte) cmd;
		p.len = 1;
		p.data[0] = (byte) data;
		return p;
	}

	@Test
	void probeSettingsCorrectTheReading() throws Exception {
		// Probe 1 gets both table and user corrections, probe 2 only a user offset, and probe 3
		// none. All are written before the proxies are built.
		Settings.setPropertyBoolean("probe.2800000000000001.useTableTempCorr", true);
		Settings.setPropertyDouble("probe.2800000000000001.userTempCorr", 0.5);
		Settings.setPropertyDouble("probe.2800000000000002.userTempCorr", -0.25);
		TemperatureProbeProxy both = probe(1);
		TempMeterDisplayController bothDisplay = both.getController();
		TemperatureProbeProxy user = probe(2);
		TemperatureProbeProxy none = probe(3);
		for (TemperatureProbeProxy p : new TemperatureProbeProxy[] {both, user, none})
			p.setTemperature(25.0);
		// Probe 2 reads 25.0 - 0.25 = 24.75 and probe 3 the raw 25.0. Probe 1's 25.72138 comes
		// from both of its corrections together.
		assertEquals(25.72138, both.getTemperature(), 1e-5);
		assertEquals(24.75, user.getTemperature(), 1e-9);
		assertEquals(25.0, none.getTemperature(), 1e-9);

		// table correction unticked in probe setup: the display turns it off on the proxy
		Settings.setPropertyBoolean("probe.2800000000000001.useTableTempCorr", false);
		fx(() -> {
			bothDisplay.updateControl();
			return null;
		});
		// The reading is set again after updateControl, and now only the +0.5 user offset applies:
		// 25.0 + 0.5 = 25.5.
		both.setTemperature(25.0);
		assertEquals(25.5, both.getTemperature(), 1e-9);
	}

	@Test
	void resolutionRepliesReachTheDisplayAndAreSaved() throws Exception {
		TemperatureProbeProxy proxy = probe(4);
		// The Text with fx:id resolutionValue, taken from the loader kept by probe().
		Text shown = (Text) loader.getNamespace().get("resolutionValue");

		// 71 is the code of 'G'. Data byte 11 becomes precision 0.125, which is shown and stored
		// under the probe's resolution key.
		new GetProbeResolutionHandler(proxy).responceReceived(reply(71, 11));
		assertEquals(0.125, proxy.getPrecision());
		assertEquals("0.125", fx(shown::getText));
		assertEquals(0.125, Settings.getPropertyDouble("probe.2800000000000004.resolution", 0));

		// 72 is 'H'. Status byte 0 makes the proxy take the 0.0625 given to the handler, not a
		// value read from the reply.
		new SetProbeResolutionHandler(proxy, 0.0625).responceReceived(reply(72, 0));
		assertEquals(0.0625, proxy.getPrecision());
		assertEquals("0.0625", fx(shown::getText));
		assertEquals(0.0625, Settings.getPropertyDouble("probe.2800000000000004.resolution", 0));
	}

	@Test
	void orderIsKeptPerProbeAndADisabledProbeIsDimmedAndOffTheChart() throws Exception {
		// The probe is disabled yet also flagged for the chart with a colour; the display must
		// still report it as not plottable.
		Settings.setPropertyBoolean("probe.2800000000000005.disabled", true);
		Settings.setPropertyBoolean("probe.2800000000000005.useOnChart", true);
		Settings.setProperty("probe.2800000000000005.chartColor", "0xFF0000");
		TemperatureProbeProxy proxy = probe(5);
		TempMeterDisplayController display = proxy.getController();

		// The order is read back both from the display after updateControl and from Settings under
		// the probe's id key.
		proxy.setOrder(2);
		fx(() -> {
			display.updateControl();
			return null;
		});
		assertEquals(2, display.getOrder());
		assertEquals(2, Settings.getPropertyInt("probe.2800000000000005.id", -1));

		assertTrue(display.isDisabled());
		assertFalse(display.isPlottable());
		assertEquals(0.3, ((Node) loader.getNamespace().get("probePane")).getOpacity());
	}
}
