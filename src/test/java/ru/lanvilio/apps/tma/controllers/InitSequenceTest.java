/*
 * Runs ApplicationInitController's handshake against the board process that Harness starts. The
 * cases run in a fixed order because each one relies on the board state and the counters that the
 * previous case left behind. The setup saves the port and the orders of two probes, then starts
 * JavaFX, the task executor and the timer. An ApplicationController subclass pushes every final
 * init state onto a queue that the tests poll. Cases 3 and 4 freeze the board process with kill
 * signals so that its replies stop, and they count the resulting timeouts through an overridden
 * report.
 */
package ru.lanvilio.apps.tma.controllers;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.Harness.*;
import static ru.lanvilio.apps.tma.controllers.ApplicationInitController.InitState.*;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.tasks.TaskExecutor;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.utility.Settings;

/* ApplicationInitController's handshake over the board stand-in; the cases build on the board's state */
//
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InitSequenceTest {
	
	// the stand-in's three probes
	private static final String P1 = "28115A3C0700007A", P2 = "28225A3C070000CE", P3 = "28335A3C070000A2";
	/**
	 * Each state reaches this queue from initCompleted, which may run on another thread, so a test
	 * waits with a timeout; poll returns null when nothing arrives, and the assertEquals then
	 * fails.
	 */
	private static final BlockingQueue<ApplicationInitController.InitState> states = new LinkedBlockingQueue<>();
	private static ApplicationController app;
	/**
	 * Kept so that case 4 restarts the same controller, whose report override keeps adding to
	 * timeouts.
	 */
	private static ApplicationInitController retried;
	/**
	 * A one-element array lets the anonymous subclass increment the count. It is never reset, so
	 * case 3 leaves it at 5 and case 4 waits for 6.
	 */
	private static int[] timeouts = {0};
	
	@BeforeAll
	static void start() throws Exception {
		startBoard();
		// P3 gets order 3 and P1 order 7, and P2 gets none. Case 1 therefore expects P3, P1, P2
		// and checks that P2 is then stored with order 2.
		saveSettings("port.name", PORT, "probe." + P3 + ".id", "3", "probe." + P1 + ".id", "7");
		// JavaFX must be running before controllers built here touch it.
		Platform.startup(() -> {});
		app = new ApplicationController() {
			@Override
			public void initCompleted(ApplicationInitController.InitState state) {
				states.add(state);
			}
		};
		// Started once here and shared by every case in the class.
		TaskExecutor.instance().start();
		TaskTimer.instance().start();
	}
	
	@Test
	@Order(1)
	void freshBoardGetsStatusInitAddressesInSavedOrder() throws Exception {
		ApplicationInitController init = new ApplicationInitController(app);
		init.start();
		assertTrue(init.isInitActive());
		expectBoard("status\\? -> not initialised");
		expectBoard("init, probes on pin 4 -> ok");
		expectBoard("addresses\\? -> 3 probe");
		assertEquals(OK, states.poll(20, SECONDS));
		assertTrue(init.isPressureSupported());
		// saved orders first, the unsaved probe last; the orders are then renumbered
		List<String> order = init.getProxyList().stream().map(TemperatureProbeProxy::getAddress).collect(Collectors.toList());
		assertEquals(List.of(P3, P1, P2), order);
		// A default of 100 keeps a missing key from passing as 2.
		assertEquals(2, Settings.getPropertyInt("probe." + P2 + ".id", 100));
	}
	
	@Test
	@Order(2)
	void initialisedBoardIsTakenDownThenInitialised() throws Exception {
		ApplicationInitController init = new ApplicationInitController(app);
		init.start();
		expectBoard("status\\? -> initialised");
		// An already initialised board must be taken down and asked for its status again before
		// init is sent.
		expectBoard("down");
		expectBoard("status\\? -> not initialised");
		expectBoard("init, probes on pin 4 -> ok");
		assertEquals(OK, states.poll(20, SECONDS));
		assertEquals(3, init.getProxyList().size());
	}
	
	@Test
	@Order(3)
	void silentBoardIsRetriedThenFails() throws Exception {
		ApplicationInitController init = retried = new ApplicationInitController(app) {
			@Override
			public void report(CommandResponse handler) {
				if (handler.isTimedout())
					timeouts[0]++;
				super.report(handler);
			}
		};
		// SIGSTOP freezes the board, so it keeps the port but answers nothing and every command
		// times out.
		signalBoard("-STOP");
		try {
			init.start();
			// each attempt: port reopened (2.5 s), timeout (2 s), pause (3 s)
			assertEquals(FAIL, states.poll(90, SECONDS));
			// At 2 + 2.5 + 3 = 7.5 s per attempt, 5 attempts take about 37.5 s, well inside the 90
			// s wait.
			assertEquals(5, timeouts[0]);
		} finally {
			// Sent in finally so the board resumes even when an assertion fails; otherwise the
			// next case would face a frozen board.
			signalBoard("-CONT");
		}
	}
	
	@Test
	@Order(4)
	void timeoutsAreCountedAgainAfterACompletedHandshake() throws Exception {
		// The board is running again, so the same controller completes.
		retried.start();
		assertEquals(OK, states.poll(20, SECONDS));
		signalBoard("-STOP");
		try {
			retried.start();
			// One timeout beyond case 3's five gives 6.
			waitFor("a timeout", () -> timeouts[0] == 6);
		} finally {
			signalBoard("-CONT");
		}
		// retried, not failed at once
		assertEquals(OK, states.poll(20, SECONDS));
	}
	
	private static void signalBoard(String signal) throws Exception {
		// The cast to Iterable lets the children() stream drive a for-each loop. Only direct
		// children whose command line contains board.py get the signal. orElse("") skips processes
		// whose command line is unavailable, and waitFor blocks until kill has delivered the
		// signal.
		for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.current().children()::iterator)
			if (p.info().commandLine().orElse("").contains("board.py"))
				new ProcessBuilder("kill", signal, Long.toString(p.pid())).start().waitFor();
	}
}
