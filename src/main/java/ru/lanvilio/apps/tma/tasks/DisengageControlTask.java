/*
 * Sends a disengage command for the controller's pin and level, with a handler that notifies the
 * controller. Pins of zero or below are skipped. A failed send is rescheduled at once, up to
 * MAX_RETRIES attempts. The attempts are counted in a static counter shared by all instances and
 * reset on success or when the task gives up.
 */
package ru.lanvilio.apps.tma.tasks;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.DisengageControlHandler;
import ru.lanvilio.apps.tma.interfaces.Controller;
import ru.lanvilio.apps.tma.interfaces.Task;

public class DisengageControlTask implements Task {
	private final Controller controller;
	private static int retries = 0;
	
	public DisengageControlTask(Controller controller) {
		this.controller = controller;
	}
	
	@Override
	public void doTask() {
		int pin = controller.getControllingPin();
		if (pin > 0) {
			final DisengageControlHandler handler = new DisengageControlHandler(controller);
			if (!DeviceAdapter.getOperations().disengageControl((byte)pin, handler, controller.getControllingLevel())) {
				//retry on failure
				if (++retries < Task.MAX_RETRIES) {
					TaskTimer.instance().scheduleTask(new DisengageControlTask(controller));
				} else {
					retries = 0;
				}
			} else {
				retries = 0;
			}
		}
	}
}
