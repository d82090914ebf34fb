/*
 * Tracks the reply to a pin on or off command and turns error bytes into message keys. An optional
 * ReportReceiver is notified on both reply and timeout.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class DisengageControlHandler extends CommandResponse {

	private final ReportReceiver receiver;
	
	public DisengageControlHandler(ReportReceiver receiver) {
		super();
		this.receiver = receiver;
	}
	
	/**
	 * True only when a reply arrived without an error, so a timeout leaves it false.
	 */
	boolean isControllDisengaged() {
		return isResponseReceived() && !isError();
	}

	@Override
	public void responceReceived(Packet resp) {
		if (! (resp.cmd == Commands.PINON_CMD || resp.cmd == Commands.PINOFF_CMD))
			return;

		// A single byte of -1 or -2 is an error, and any other single byte is success. A payload
		// of any other length is recorded as wrong parameters, but the handler still completes.
		if (resp.len == 1) {
			switch (resp.data[0]) {
			case -1:
				setErrorReceived("key.error.cmd.response.not.initialized");
				break;

			case -2:
				setErrorReceived("key.error.cmd.response.wrong.params");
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
