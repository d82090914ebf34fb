/*
 * Decodes a pressure reading from a PRESS_RESP packet and schedules a PressureUpdateTask for the
 * proxy on the shared TaskTimer.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.PressureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.tasks.PressureUpdateTask;
import ru.lanvilio.apps.tma.tasks.TaskTimer;

public class PressureReportHandler extends CommandResponse {

	private final PressureProbeProxy proxy;		

	public PressureReportHandler(PressureProbeProxy p) {
		super();
		this.proxy = p;
	}

	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.PRESS_RESP || resp.len < 2)
			return;
						
		// Reads two bytes, low byte first, as an unsigned value and divides by ten. For example,
		// 0xE8, 0x03 gives 1000, which is 100.0.
		double pressure = ((((resp.data[1] & 0xFF) << 8) | (resp.data[0] & 0xFF))) / 10.0;
		setResponceReceived();
		
		TaskTimer.instance().scheduleTask(new PressureUpdateTask(proxy, pressure));
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
	}
}
