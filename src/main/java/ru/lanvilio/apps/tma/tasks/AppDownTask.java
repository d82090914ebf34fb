/*
 * Sends the device shutdown command with a handler that reports to a weakly held receiver, and
 * reschedules itself when the send fails. The attempt counter is static and shared by all
 * instances. Once it reaches MAX_RETRIES, the handler is told of a timeout.
 */
package ru.lanvilio.apps.tma.tasks;

import java.lang.ref.WeakReference;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.DownCmdHandler;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;
import ru.lanvilio.apps.tma.interfaces.Task;

public class AppDownTask implements Task {
	private final WeakReference<ReportReceiver>reporter;
	private static int retries = 0;
	
	public AppDownTask(final ReportReceiver r) {
		reporter	= new WeakReference<ReportReceiver>(r);
	}
	
	@Override
	public void doTask() {
		final DownCmdHandler handler = new DownCmdHandler(reporter.get());
		if (DeviceAdapter.getOperations().down(handler) == false) {
			//retry, or report a timeout when retries are exhausted
			if (++retries < Task.MAX_RETRIES) {
				TaskTimer.instance().scheduleTask(new AppDownTask(reporter.get()));
			} else {
				handler.timeoutResponce(null);
			}
		}
	}
}
