/*
 * Completes on any reply whose command byte equals the one given at construction and ignores the
 * payload. Other replies are skipped, and a timeout sets only the timed-out flag.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;

public class DefaultCmdHandler extends CommandResponse {

	private final byte cmd;

	public DefaultCmdHandler(byte cmd) {
		super();
		this.cmd = cmd;
	}

	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != this.cmd)
			return;

		setResponceReceived();
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
	}

}
