/*
 * Hands replies built by hand straight to each command handler, with no port, and checks the
 * flags, error keys and side effects that follow. Handlers made with the receiver add themselves
 * to reports when a reply or timeout completes them, so each test compares that list to learn
 * which replies counted. A reply carrying another command's letter leaves the handler untouched
 * and adds no report. The temperature, resolution and poll handlers also write into probe proxies
 * or Settings.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.lanvilio.apps.tma.adapters.ProbeAddress;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.HandlersRegistry;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;
import ru.lanvilio.apps.tma.utility.Settings;

class HandlersTest {

	/**
	 * Resource keys the handlers set as their last error; tests compare the keys, not the text.
	 */
	private static final String NOT_INITIALIZED = "key.error.cmd.response.not.initialized";
	private static final String WRONG_PARAMS = "key.error.cmd.response.wrong.params";
	private static final String RESPONSE_ERROR = "key.error.command.responce.error.text";

	// some handlers hold the receiver weakly, so the test keeps it
	private final List<CommandResponse> reports = new ArrayList<CommandResponse>();
	/**
	 * Each report adds the handler itself, in order of completion.
	 */
	private final ReportReceiver receiver = reports::add;

	/**
	 * len is the payload count, so reply('K') has an empty payload.
	 */
	private static Packet reply(int cmd, int... data) {
		Packet p = new Packet();
		p.cmd = (byte) cmd;
		p.len = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			p.data[i] = (byte) data[i];
		return p;
	}

	/**
	 * Builds 15 ints: the 14 characters the init handler checks, then the pressure-sensor flag at
	 * index 14.
	 */
	private static int[] magic(int flag) {
		int[] data = new int[15];
		for (int i = 0; i < 14; i++)
			data[i] = "alc0disti11ers".charAt(i);
		data[14] = flag;
		return data;
	}

	/* 8 address bytes of value id, then the temperature bytes */
	//
	private static void record(int[] data, int at, int id, int hi, int lo) {
		// The address bytes equal those of address(id), so a record reaches the proxy built with
		// the same id.
		Arrays.fill(data, at, at + 8, id);
		data[at + 8] = hi;
		data[at + 9] = lo;
	}

	/**
	 * All 8 address bytes are set to id.
	 */
	private static ProbeAddress address(int id) {
		byte[] addr = new byte[8];
		Arrays.fill(addr, (byte) id);
		return new ProbeAddress(addr);
	}

	@Test
	void initNeedsMagicThenReadsSensorFlag() {
		InitCmdHandler sensor = new InitCmdHandler(receiver);
		sensor.responceReceived(reply('A', magic(1)));
		assertTrue(sensor.isInitiated() && sensor.isPressureSensorDetected() && !sensor.isError());
		InitCmdHandler noSensor = new InitCmdHandler(receiver);
		noSensor.responceReceived(reply('A', magic(0)));
		assertTrue(noSensor.isInitiated() && !noSensor.isPressureSensorDetected());
		int[] bad = magic(1);
		// Changing one magic character fails the check and sets the init-failed key.
		bad[3] = '1';
		InitCmdHandler wrong = new InitCmdHandler(receiver);
		wrong.responceReceived(reply('A', bad));
		assertFalse(wrong.isInitiated());
		assertEquals("key.error.init.command.failed.text", wrong.getLastErrorKey());
		InitCmdHandler shortReply = new InitCmdHandler(receiver);
		// 14 bytes stop short of the flag, so the reply counts as received but the handler is
		// neither initiated nor in error.
		shortReply.responceReceived(reply('A', Arrays.copyOf(magic(1), 14)));
		assertFalse(shortReply.isInitiated() || shortReply.isError());
		assertTrue(shortReply.isResponseReceived());
		InitCmdHandler lost = new InitCmdHandler(receiver);
		lost.timeoutResponce(reply('A'));
		// Each handler is reported exactly once, the timed-out one included.
		assertEquals(List.of(sensor, noSensor, wrong, shortReply, lost), reports);
		assertTrue(lost.isTimedout());
	}

	@Test
	void statusAndDownReadTheirByte() {
		StatusCheckHandler inited = new StatusCheckHandler(receiver);
		// A reply under 'A' is ignored by the status handler and adds no report.
		inited.responceReceived(reply('A', 1));
		assertFalse(inited.isResponseReceived());
		inited.responceReceived(reply('B', 1));
		assertTrue(inited.isInitialised());
		StatusCheckHandler fresh = new StatusCheckHandler(receiver);
		fresh.responceReceived(reply('B', 0));
		assertFalse(fresh.isInitialised());
		DownCmdHandler down = new DownCmdHandler(receiver);
		down.responceReceived(reply('Z', 0));
		assertTrue(down.isShutdown() && !down.isError());
		DownCmdHandler notInited = new DownCmdHandler(receiver);
		// A status of 0xFF means the board is not initialised.
		notInited.responceReceived(reply('Z', 0xFF));
		assertFalse(notInited.isShutdown());
		assertEquals(NOT_INITIALIZED, notInited.getLastErrorKey());
		// The four reports are inited, fresh, down and notInited; the ignored 'A' reply added
		// none.
		assertEquals(4, reports.size());
	}

	@Test
	void addressRepliesGiveOneProbePerFullBlock() {
		// The bytes 1 to 20 hold two full 8-byte blocks; the 4 bytes left over give no address.
		int[] data = new int[20];
		for (int i = 0; i < 20; i++)
			data[i] = i + 1;
		ProbeAddressHandler two = new ProbeAddressHandler(receiver);
		two.responceReceived(reply('B', data));
		assertFalse(two.isResponseReceived());
		two.responceReceived(reply('C', data));
		assertEquals(List.of(new ProbeAddress(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }),
				new ProbeAddress(new byte[] { 9, 10, 11, 12, 13, 14, 15, 16 })), two.getProbeAddresses());
		ProbeAddressHandler failed = new ProbeAddressHandler(receiver);
		// A single 0xFF byte is an error and yields an empty list.
		failed.responceReceived(reply('C', 0xFF));
		assertTrue(failed.isError() && failed.getProbeAddresses().isEmpty());
		assertEquals(List.of(two, failed), reports);
	}

	@Test
	void temperatureRecordsGoToTheirProbes() {
		TemperatureProbeProxy first = new TemperatureProbeProxy(address(1));
		TemperatureProbeProxy second = new TemperatureProbeProxy(address(2));
		TemperatureProbeProxy silent = new TemperatureProbeProxy(address(3));
		// 39 bytes hold three 10-byte records and a 9-byte tail.
		int[] data = new int[39];
		// 0xFFF8 is -8 as a signed 16-bit value, and -8 / 16 = -0.5.
		record(data, 0, 2, 0xFF, 0xF8);
		// Address 9 matches no proxy, so this record changes nothing.
		record(data, 10, 9, 0x00, 0x08);
		// 0x0551 = 1361, and 1361 / 16 = 85.0625.
		record(data, 20, 1, 0x05, 0x51);
		// 9 bytes short of a record, addressed to the silent probe
		Arrays.fill(data, 30, 39, 3);
		TemperatureReportHandler handler = new TemperatureReportHandler(List.of(first, second, silent));
		handler.responceReceived(reply('P', data));
		assertTrue(handler.isResponseReceived());
		assertEquals(85.0625, first.getTemperature());
		assertEquals(-0.5, second.getTemperature());
		// The tail is one byte short of a record, so the silent probe gets no reading and shows
		// -200.
		assertEquals(-200, silent.getTemperature());
	}

	@Test
	void pinRepliesReadTheirStatusByte() {
		EngageControlHandler on = new EngageControlHandler(receiver);
		on.responceReceived(reply('F', 0));
		// 'F' belongs to the impulse command, so the engage handler ignores it and reports
		// nothing.
		assertFalse(on.isResponseReceived());
		on.responceReceived(reply('N', 0));
		assertTrue(on.isControllEngaged());
		DisengageControlHandler off = new DisengageControlHandler(receiver);
		// -1 narrows to 0xFF, the not-initialised status.
		off.responceReceived(reply('O', -1));
		assertFalse(off.isControllDisengaged());
		assertEquals(NOT_INITIALIZED, off.getLastErrorKey());
		EngageControlHandler longReply = new EngageControlHandler(receiver);
		// A two-byte reply has the wrong length and gives the wrong-params key, even though its
		// status is 0.
		longReply.responceReceived(reply('N', 0, 0));
		assertEquals(WRONG_PARAMS, longReply.getLastErrorKey());
		ImpulseControlHandler impulse = new ImpulseControlHandler(receiver);
		// An impulse status of -2 maps to wrong params.
		impulse.responceReceived(reply('F', -2));
		assertEquals(WRONG_PARAMS, impulse.getLastErrorKey());
		ImpulseControlHandler pulsed = new ImpulseControlHandler(receiver);
		pulsed.responceReceived(reply('F', 0));
		assertTrue(pulsed.isResponseReceived() && !pulsed.isError());
		assertEquals(List.of(on, off, longReply, impulse, pulsed), reports);
	}

	@Test
	void resolutionRepliesFlagErrors() {
		GetProbeResolutionHandler get = new GetProbeResolutionHandler(receiver);
		get.responceReceived(reply('G', 12));
		assertEquals(12, get.getProbeResolution());
		GetProbeResolutionHandler getFailed = new GetProbeResolutionHandler(receiver);
		getFailed.responceReceived(reply('G', -1));
		// A failed read leaves the resolution at 0.
		assertEquals(0, getFailed.getProbeResolution());
		assertEquals(RESPONSE_ERROR, getFailed.getLastErrorKey());
		SetProbeResolutionHandler set = new SetProbeResolutionHandler(receiver, 0.25);
		set.responceReceived(reply('H', 0));
		assertTrue(set.isResponseReceived() && !set.isError());
		SetProbeResolutionHandler setFailed = new SetProbeResolutionHandler(receiver, 0.25);
		// A nonzero status for the set command is an error.
		setFailed.responceReceived(reply('H', 1));
		assertEquals(RESPONSE_ERROR, setFailed.getLastErrorKey());
		assertEquals(List.of(get, getFailed, set, setFailed), reports);
	}

	@Test
	void pressureParamsAndPowerSupplyReplies() {
		SetPressureParamsHandler ok = new SetPressureParamsHandler();
		ok.responceReceived(reply('M', 0));
		assertTrue(ok.isResponseReceived() && !ok.isError());
		SetPressureParamsHandler refused = new SetPressureParamsHandler();
		refused.responceReceived(reply('M', 3));
		assertEquals(RESPONSE_ERROR, refused.getLastErrorKey());
		SetPressureParamsHandler empty = new SetPressureParamsHandler();
		// An empty payload has no status byte to read.
		empty.responceReceived(reply('M'));
		assertEquals(WRONG_PARAMS, empty.getLastErrorKey());
		ReadPowerSupplyHandler power = new ReadPowerSupplyHandler();
		power.responceReceived(reply('I', 1));
		assertTrue(power.isParasitePowered());
		// The same handler takes a later reply, and the flag follows the last byte.
		power.responceReceived(reply('I', 0));
		assertFalse(power.isParasitePowered());
	}

	@Test
	void pollParametersAreSavedOnlyWhenTheBoardAnswers() {
		// The rate is read first so the timeout case can show that it stays unchanged.
		int rate = Settings.getPropertyInt("polling.rate", -1);
		ChangePollParamsHandler lost = new ChangePollParamsHandler(1234, 567);
		lost.timeoutResponce(reply('K'));
		assertEquals(rate, Settings.getPropertyInt("polling.rate", -1));
		ChangePollParamsHandler changed = new ChangePollParamsHandler(1234, 567);
		// An empty 'K' reply is enough to save both values, while the timeout above saved neither.
		changed.responceReceived(reply('K'));
		assertEquals(1234, Settings.getPropertyInt("polling.rate", -1));
		assertEquals(567, Settings.getPropertyInt("polling.conversion.time", -1));
	}

	@Test
	void defaultHandlerWaitsForItsOwnCommand() {
		DefaultCmdHandler down = new DefaultCmdHandler((byte) 'Z');
		down.responceReceived(reply('B'));
		// Only a 'Z' reply completes this handler, so after the 'B' reply the wait returns false.
		assertFalse(down.waitForResponse(100));
		down.responceReceived(reply('Z'));
		assertTrue(down.waitForResponse(100));
		DefaultCmdHandler lost = new DefaultCmdHandler((byte) 'Z');
		lost.timeoutResponce(reply('Z'));
		// A timeout also ends the wait, with isTimedout set.
		assertTrue(lost.waitForResponse(100) && lost.isTimedout());
	}

	@Test
	void registeredHandlerGetsTheReply() {
		DefaultCmdHandler handler = new DefaultCmdHandler((byte) 'S');
		HandlersRegistry.instance().addHandler(handler);
		// The reply goes to the registry, not to the handler; its command S is the one the handler
		// was made with.
		HandlersRegistry.instance().responceReceived(reply('S'));
		assertTrue(handler.isResponseReceived());
	}
}
