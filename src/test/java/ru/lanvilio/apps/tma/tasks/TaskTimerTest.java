/*
 * Starts the singleton executor and timer and uses latches to check scheduling. A time in the past
 * is refused with IllegalArgumentException, a task scheduled without a time runs at once, and a
 * timed task does not run before its time. A throwing task due together with 21 others does not
 * stop any of them from running.
 */
package ru.lanvilio.apps.tma.tasks;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class TaskTimerTest {

	@Test
	void pastTimesAreRefusedDueTasksRunFutureOnesWait() throws InterruptedException {
		TaskExecutor.instance().start();
		TaskTimer timer = TaskTimer.instance();
		timer.start();
		CountDownLatch refused = new CountDownLatch(1);
		CountDownLatch now = new CountDownLatch(1);
		CountDownLatch later = new CountDownLatch(1);
		long[] ranAt = new long[1];
		assertThrows(IllegalArgumentException.class,
				() -> timer.scheduleTask(System.currentTimeMillis() - 1000, refused::countDown));
		long due = System.currentTimeMillis() + 600;
		timer.scheduleTask(due, () -> {
			ranAt[0] = System.currentTimeMillis();
			later.countDown();
		});
		// Given no time, this task runs right away, ahead of the one due in 600 ms.
		timer.scheduleTask(now::countDown);
		assertTrue(now.await(3, SECONDS));
		assertTrue(later.await(3, SECONDS));
		// The timed task ran no earlier than its due time.
		assertTrue(ranAt[0] >= due);
		assertEquals(1, refused.getCount());
	}
	
	@Test
	void aThrowingTaskAndMoreThanTwentyDueAtOnceLoseNoTask() throws InterruptedException {
		TaskExecutor.instance().start();
		TaskTimer.instance().start();
		// The 21 tasks share one due time with the throwing task, so 22 are due at once.
		CountDownLatch ran = new CountDownLatch(21);
		long due = System.currentTimeMillis() + 300;
		TaskTimer.instance().scheduleTask(due, () -> {
			throw new IllegalStateException("a task's own fault");
		});
		for (int n = 0; n < 21; n++)
			TaskTimer.instance().scheduleTask(due, ran::countDown);
		assertTrue(ran.await(10, SECONDS));
	}
}
