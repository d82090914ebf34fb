/*
 * Drives CtrlProbeController one reading at a time: read sets the proxy's temperature, calls
 * temperatureChanged and returns the new state. Before each test, settings are written for this
 * controller through getKey. Control switches on at 78 and off below 75, with 1-second delays and
 * 0.5 deltas, and delays and deltas stay off until a test turns them on. Board replies and
 * timeouts are simulated through Engage and DisengageControlHandler built with ctrl as their
 * receiver.
 */
package ru.lanvilio.apps.tma.controllers;

import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.controllers.CtrlProbeController.STATES.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.lanvilio.apps.tma.adapters.ProbeAddress;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.DisengageControlHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.EngageControlHandler;
import ru.lanvilio.apps.tma.utility.Settings;

/* CtrlProbeController's states with no board: TaskTimer is not started, so engage and disengage
 * only queue their tasks, and the board's replies are handed to the handlers here */
//
class CtrlRulesTest {
	
	private final TemperatureProbeProxy proxy = new TemperatureProbeProxy(new ProbeAddress(new byte[] {0x28, 1, 2, 3, 4, 5, 6, 7}));
	private final CtrlProbeController ctrl = new CtrlProbeController(proxy.getAddress());
	
	@BeforeEach
	void settings() {
		set("enabled", "true", "pin", "5", "temp.on", "78", "ctrl.off.enabled", "true", "temp.off", "75",
				"delay.on", "1", "delay.off", "1", "delta.on", "0.5", "delta.off", "0.5",
				"delay.on.enabled", "false", "delta.on.enabled", "false", "delay.off.enabled", "false", "delta.off.enabled", "false");
	}
	
	@Test
	void onWithoutDelayEngagesAtTheNextReading() {
		set("enabled", "false");
		assertEquals(IDLE, read(80));
		set("enabled", "true");
		assertEquals(IDLE, read(77.9));
		// 78 is not below temp.on, so monitoring starts. With no delay, the next reading asks the
		// board to engage.
		assertEquals(MONITORING_UP, read(78));
		assertEquals(CTRL_ON_RESP_WAITING, read(78));
		// readings wait for the reply; a timeout goes back to IDLE, a reply engages
		assertEquals(CTRL_ON_RESP_WAITING, read(60));
		// A timeout with no packet returns the controller to IDLE; it becomes engaged only on a
		// reply.
		new EngageControlHandler(ctrl).timeoutResponce(null);
		assertEquals(IDLE, ctrl.getState());
		read(78);
		read(78);
		// 78 is the code of 'N', the pin-on command.
		new EngageControlHandler(ctrl).responceReceived(reply(78));
		assertEquals(ENGAGED, ctrl.getState());
		assertTrue(ctrl.isEngaged());
	}
	
	@Test
	void onDelayAndDelta() throws InterruptedException {
		set("delay.on.enabled", "true");
		assertEquals(MONITORING_UP, read(78));
		// inside the delay only a reading past the delta counts
		Thread.sleep(100);
		// Inside the delay, a reading below 78 does not drop the controller back to IDLE.
		assertEquals(MONITORING_UP, read(70));
		// With delta off, even 78.6 still waits out the delay.
		assertEquals(MONITORING_UP, read(78.6));
		set("delta.on.enabled", "true");
		// 78.5 equals temp.on plus the delta and is not past it. 78.6 is past it and engages
		// before the delay ends.
		assertEquals(MONITORING_UP, read(78.5));
		assertEquals(CTRL_ON_RESP_WAITING, read(78.6));
		new EngageControlHandler(ctrl).timeoutResponce(null);
		// after the delay the reading decides: below temp.on back to IDLE, else engage
		read(78);
		Thread.sleep(1050);
		// After the 1050 ms sleep the delay is over, and 77.9 is below temp.on, so the state
		// returns to IDLE.
		assertEquals(IDLE, read(77.9));
		read(78);
		Thread.sleep(1050);
		assertEquals(CTRL_ON_RESP_WAITING, read(78));
	}
	
	@Test
	void offWithoutDelayDisengagesAtTheNextReading() {
		set("ctrl.off.enabled", "false");
		ctrl.setState(ENGAGED);
		// With off control disabled, even 20 keeps the controller engaged.
		assertEquals(ENGAGED, read(20));
		set("ctrl.off.enabled", "true");
		assertEquals(ENGAGED, read(75));
		assertEquals(MONITORING_DOWN, read(74.9));
		// While monitoring down, the output stays engaged until the board answers.
		assertTrue(ctrl.isEngaged());
		assertEquals(CTRL_OFF_RESP_WAITING, read(74.9));
		assertEquals(CTRL_OFF_RESP_WAITING, read(90));
		new DisengageControlHandler(ctrl).timeoutResponce(null);
		// A timeout returns the controller to ENGAGED.
		assertEquals(ENGAGED, ctrl.getState());
		read(74);
		read(74);
		// 79 is 'O', the pin-off command.
		new DisengageControlHandler(ctrl).responceReceived(reply(79));
		assertEquals(IDLE, ctrl.getState());
	}
	
	@Test
	void offDelayAndDelta() throws InterruptedException {
		set("delay.off.enabled", "true");
		ctrl.setState(ENGAGED);
		assertEquals(MONITORING_DOWN, read(74.9));
		Thread.sleep(100);
		assertEquals(MONITORING_DOWN, read(80));
		assertEquals(MONITORING_DOWN, read(74.4));
		set("delta.off.enabled", "true");
		// 74.5 equals temp.off minus the delta and is not past it. 74.4 is past it and disengages
		// inside the delay.
		assertEquals(MONITORING_DOWN, read(74.5));
		assertEquals(CTRL_OFF_RESP_WAITING, read(74.4));
		new DisengageControlHandler(ctrl).timeoutResponce(null);
		read(74.9);
		Thread.sleep(1050);
		// After the delay 75 is not below temp.off, so the controller is ENGAGED again.
		assertEquals(ENGAGED, read(75));
		read(74.9);
		Thread.sleep(1050);
		assertEquals(CTRL_OFF_RESP_WAITING, read(74.9));
	}
	
	private CtrlProbeController.STATES read(double temp) {
		proxy.setTemperature(temp);
		ctrl.temperatureChanged(proxy);
		return ctrl.getState();
	}
	
	/**
	 * Expects key/value pairs, and ctrl.getKey builds each full key from the ctrl.%s. pattern plus
	 * the short name. An odd count throws at the last key.
	 */
	private void set(String... keysAndValues) {
		for (int idx = 0; idx < keysAndValues.length; idx += 2)
			Settings.setProperty(ctrl.getKey("ctrl.%s." + keysAndValues[idx]), keysAndValues[idx + 1]);
	}
	
	/**
	 * One payload byte, not set here, which the pin handlers read as their status.
	 */
	private static Packet reply(int cmd) {
		Packet p = new Packet();
		p.cmd = (byte) cmd;
		p.len = 1;
		return p;
	}
}
