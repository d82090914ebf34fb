/*
 * Checks that failed control switching is retried the same number of times on every use. A
 * java.lang.reflect.Proxy stands in for Controller: it counts each getControllingPin call as one
 * attempt and answers every other method with HIGH. On a closed port each engage and disengage
 * fails, and the loop schedules two rounds to check that the second round retries as fully as the
 * first.
 */
package ru.lanvilio.apps.tma.tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import ru.lanvilio.apps.tma.Harness;
import ru.lanvilio.apps.tma.interfaces.Controller;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.utility.Constants;

class ControlTaskTest {

	@Test
	void everyFailedSwitchingGetsItsRetries() throws Exception {
		Harness.startTasksOnAClosedPort();
		// each attempt asks for the pin once
		AtomicInteger attempts = new AtomicInteger();
		Controller ctrl = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(), new Class<?>[] {Controller.class},
				(p, m, a) -> {
					if (!m.getName().equals("getControllingPin"))
						return Constants.LEVEL.HIGH;
					attempts.incrementAndGet();
					// Pin 7 is returned for every attempt.
					return 7;
				});
		// a second failed engage and disengage are retried as the first were
		for (int n = 1; n <= 2; n++) {
			TaskTimer.instance().scheduleTask(new EngageControlTask(ctrl));
			TaskTimer.instance().scheduleTask(new DisengageControlTask(ctrl));
			// After round n, 2n tasks have each used MAX_RETRIES attempts: round 1 expects 2 ×
			// MAX_RETRIES, and round 2 expects twice that.
			int all = n * 2 * Task.MAX_RETRIES;
			Harness.waitFor(all + " attempts", () -> attempts.get() == all);
		}
	}
}
