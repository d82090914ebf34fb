/*
 * Handles the reply to a pin impulse command and maps -1 and -2 to error keys. An optional
 * receiver is notified on reply or timeout.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class ImpulseControlHandler extends CommandResponse {

	private final ReportReceiver receiver;
	
	public ImpulseControlHandler(ReportReceiver receiver) {
		super();
		this.receiver = receiver;
	}

	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.PINIMP_CMD)
			return;

		// Zero and every other single byte count as success. A payload of another length is
		// recorded as wrong parameters, and the handler completes either way.
		if (resp.len == 1) {
			switch (resp.data[0]) {
			case -1:
				setErrorReceived("key.error.cmd.response.not.initialized");
				break;

			case -2:
				setErrorReceived("key.error.cmd.response.wrong.params");
				break;

			case 0:
				break;
				
			default:
				break;
			}
		} else {
			setErrorReceived("key.error.cmd.response.wrong.params");
		}
		setResponceReceived();
		if (receiver != null)
			receiver.report(this);
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
		if (receiver != null)
			receiver.report(this);
	}

}
