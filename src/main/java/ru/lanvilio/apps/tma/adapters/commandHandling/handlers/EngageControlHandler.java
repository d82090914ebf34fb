package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class EngageControlHandler extends CommandResponse {

	private final ReportReceiver receiver;
	
	public EngageControlHandler(ReportReceiver receiver) {
		super();
		this.receiver = receiver;
	}
	
	/**
	 * True only after a reply without error; a timeout alone leaves it false.
	 */
	boolean isControllEngaged() {
		return isResponseReceived() && !isError();
	}

	@Override
	public void responceReceived(Packet resp) {
		// Accepts replies with PINON_CMD or PINOFF_CMD. A one-byte reply of -1 or -2 sets an error
		// and other bytes mean engaged. Other lengths count as wrong params.
		if (! (resp.cmd == Commands.PINON_CMD || resp.cmd == Commands.PINOFF_CMD))
			return;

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
