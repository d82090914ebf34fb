package ru.lanvilio.apps.tma.tasks;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.SetProbeResolutionHandler;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.interfaces.Task;

public class ChangeProbeResolutionTask implements Task {
	private static int 					retryCounter 	 = 0;
	private double resolution;
	private TemperatureProbeProxy proxy;
	
	public ChangeProbeResolutionTask(TemperatureProbeProxy probeProxy, double resolution) {
		proxy 		    = probeProxy;
		this.resolution = resolution;
		
	}
	
	@Override
	public void doTask() {
		final Operations 				oper 	= DeviceAdapter.getOperations();
		// The handler is given the proxy and the requested resolution.
		final SetProbeResolutionHandler cb 		= new SetProbeResolutionHandler(proxy, resolution);		

		// On false the same request is rescheduled. Attempts are counted in a static counter
		// shared by all instances, which resets when the request is sent or the task gives up.
		if (oper.setTempProbePrecision(proxy.getProbeAddress(), resolution, cb) == false) {	
			//try again
			if (++retryCounter < Task.MAX_RETRIES) {
				final Task task = new ChangeProbeResolutionTask(proxy, resolution);
				TaskTimer.instance().scheduleTask(System.currentTimeMillis() + 1000, task);
			} else {
				//give up on retries
				retryCounter = 0;
			}
		} else {
			retryCounter = 0;
		}
	}

	
}
