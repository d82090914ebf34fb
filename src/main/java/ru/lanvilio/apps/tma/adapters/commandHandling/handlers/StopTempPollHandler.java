package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;

public class StopTempPollHandler extends CommandResponse {

	@Override
	public void responceReceived(Packet resp) {
		// Any payload completes the handler once cmd is 76.
		if (resp.cmd != 76)
			return;

		setResponceReceived();
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
	}
}
