/*
 * Runs tasks on a closed port through Harness, schedules a probe resolution change whose send must
 * fail, and then schedules a plain task 1.5 s later. The test passes only if that later task runs
 * within 5 s, so the retries of the failing task must not hold up the timer.
 */
package ru.lanvilio.apps.tma.tasks;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import ru.lanvilio.apps.tma.Harness;
import ru.lanvilio.apps.tma.adapters.ProbeAddress;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;

class ChangeProbeResolutionTaskTest {

	@Test
	void aFailedSendIsRetriedAndLaterTasksStillRun() throws Exception {
		Harness.startTasksOnAClosedPort();
		// An 8-byte probe address; 0.25 is the resolution step that ConverterTest maps to 10 bits.
		TemperatureProbeProxy proxy = new TemperatureProbeProxy(new ProbeAddress(new byte[] {0x28, 1, 2, 3, 4, 5, 6, 7}));
		TaskTimer.instance().scheduleTask(new ChangeProbeResolutionTask(proxy, 0.25));
		CountDownLatch next = new CountDownLatch(1);
		TaskTimer.instance().scheduleTask(System.currentTimeMillis() + 1500, next::countDown);
		assertTrue(next.await(5, SECONDS));
	}
}
