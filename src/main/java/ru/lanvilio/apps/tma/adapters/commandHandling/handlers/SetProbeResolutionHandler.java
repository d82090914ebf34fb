/*
 * Confirms a resolution change from an SPREC_CMD reply and keeps the requested precision for
 * readers of getPresision. It reports to an optional receiver on reply or timeout.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class SetProbeResolutionHandler extends CommandResponse {
	
	private final ReportReceiver reporter;
	private final double precision;

	public SetProbeResolutionHandler(ReportReceiver receiver, double precision) {
		super();
		this.reporter = receiver ;
		this.precision = precision;
	}

	public double getPresision(){
		return precision;
	}
	
	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.SPREC_CMD)
			return;
		
		// A nonzero single byte is an error. A payload of any other length completes without
		// recording an error.
		if (resp.len == 1){
			if (resp.data[0] != 0){
				setErrorReceived("key.error.command.responce.error.text");
			}
		}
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
