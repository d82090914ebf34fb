/*
 * Reads the device initialization status from a STATUS_CMD reply and notifies a weakly held
 * receiver on reply or timeout. Callers can also mark the port as undefined.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import java.lang.ref.WeakReference;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class StatusCheckHandler extends CommandResponse {

	private final WeakReference<ReportReceiver> reporter;
	private boolean inited = false;
	/**
	 * Starts true and is only ever cleared, through setPortNotDefined.
	 */
	private boolean portDefined = true;

	public StatusCheckHandler(ReportReceiver r) {
		super();
		reporter = new WeakReference<ReportReceiver>(r);
	}

	public boolean isInitialised() {
		return inited;
	}
	
	public boolean isPortDefined(){
		return portDefined;
	}

	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.STATUS_CMD)
			return;

		if (resp.len == 1) {
			// Only the exact byte 1 means initialized. Other lengths keep the previous value.
			inited = resp.data[0] == (byte) 1;
		}
		setResponceReceived();
		if (reporter.get() != null)
			reporter.get().report(this);
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
		if (reporter.get() != null)
			reporter.get().report(this);
	}

	public void setPortNotDefined() {
		portDefined = false;
	}

}
