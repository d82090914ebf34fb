/*
 * Changes the device's temperature polling interval and conversion time. Until a response arrives
 * without error, it reschedules itself to run as soon as possible. A static counter shared by all
 * instances limits the attempts to MAX_RETRIES, and it is reset on success or when the task gives
 * up.
 */
package ru.lanvilio.apps.tma.tasks;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.ChangePollParamsHandler;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.interfaces.Task;

public class ChangePollParametersTask implements Task {
	private static int retryCounter = 0;
	private final int pollInterval;
	private final int conversionTimeMax;
	
	public ChangePollParametersTask(int pollInterval, int conversionTimeMax) {
		this.pollInterval 		= pollInterval;
		this.conversionTimeMax	= conversionTimeMax;
	}
	
	@Override
	public void doTask() {
		final Operations oper = DeviceAdapter.getOperations();
		// With no port yet there is no polling to change: the handshake starts polling with the
		// saved values.
		if (oper == null) return;
		final ChangePollParamsHandler cb = (ChangePollParamsHandler)oper.changeTemperaturePollingParams(pollInterval, conversionTimeMax);
		
		// Both checks are needed, because an error response and a response that has not yet
		// arrived each count as a failure.
		if (!cb.isError() && cb.isResponseReceived())
			retryCounter = 0;
		else {
			//try again
			if (++retryCounter < Task.MAX_RETRIES) {
				Task task = new ChangePollParametersTask(pollInterval, conversionTimeMax);
				TaskTimer.instance().scheduleTask(task);
			} else {
				//give up on retries
				System.out.println("ChangePollParametersTask -- give up on retries - error to change poll parameters!");
				retryCounter = 0;
			}
		}
	}

}
