/*
 * Completes on a STOPP_CMD reply and otherwise only tracks a timeout. It reports to no receiver,
 * so callers poll waitForResponse or the flags.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;

public class StopTempPollHandler extends CommandResponse {

	@Override
	public void responceReceived(Packet resp) {
		// Any payload completes the handler once cmd is STOPP_CMD.
		if (resp.cmd != Commands.STOPP_CMD)
			return;

		setResponceReceived();
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
	}
}
