/*
 * Holds a requested poll interval and maximum conversion time until the device confirms the
 * change. It then persists both values through Settings and marks the handler complete. A timeout
 * only sets the timed-out flag.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

public class ChangePollParamsHandler extends CommandResponse {

	/**
	 * Both values are fixed at construction and written to Settings only after a matching reply
	 * arrives.
	 */
	private final int pollInterval;
	private final int conversionTimeMax;
	
	public ChangePollParamsHandler(int pollInterval, int conversionTimeMax) {
		super();
		this.pollInterval = pollInterval;
		this.conversionTimeMax = conversionTimeMax;
	}

	@Override
	public void responceReceived(Packet resp) {
		// Settings are persisted only on a CHANGEP_CMD reply, so a timed-out change leaves the stored
		// polling values untouched.
		if (resp.cmd != Commands.CHANGEP_CMD)
			return;

		Settings.setPropertyInt(Constants.POLL_INTERVAL_KEY, pollInterval);
		Settings.setPropertyInt(Constants.POLL_CONV_TIME_KEY, conversionTimeMax);
		setResponceReceived();
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
	}

}
