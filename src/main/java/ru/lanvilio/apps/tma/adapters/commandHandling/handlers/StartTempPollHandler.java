/*
 * Completes on any STARTP_CMD reply regardless of payload and ignores other commands. An optional
 * receiver is notified both on that reply and on timeout, so it must check isTimedout to tell them
 * apart.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class StartTempPollHandler extends CommandResponse {

	private final ReportReceiver reporter;
	
	public StartTempPollHandler(ReportReceiver reporter) {
		super();
		this.reporter = reporter;
	}

	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.STARTP_CMD)
			return;

		setResponceReceived();
		if (reporter != null)
			reporter.report(this);
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
		if (reporter != null)
			reporter.report(this);
	}

}
