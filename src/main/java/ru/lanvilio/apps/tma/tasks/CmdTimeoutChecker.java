/*
 * Asks the serial port reader to check command timeouts, then reschedules itself one second later.
 * It reschedules even when the reader is null.
 */
package ru.lanvilio.apps.tma.tasks;

import ru.lanvilio.apps.tma.adapters.PortConnection;
import ru.lanvilio.apps.tma.interfaces.Task;

public class CmdTimeoutChecker implements Task {
	private final PortConnection.SerialPortReader reader;
	
	public CmdTimeoutChecker(PortConnection.SerialPortReader reader) {
		this.reader = reader;
	}
	
	@Override
	public void doTask() {
		if (reader != null)
			reader.checkTimeouts();
		
		final long nextRun = System.currentTimeMillis() + 1000L;
		TaskTimer.instance().scheduleTask(nextRun, this);
	}
}
