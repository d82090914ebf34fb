/*
 * Reads the probe resolution from an RPREC_CMD reply and notifies an optional receiver on reply or
 * timeout.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class GetProbeResolutionHandler extends CommandResponse {
	
	private int probeResolution = 0;
	private final ReportReceiver reporter;
	
	public GetProbeResolutionHandler(ReportReceiver reporter) {
		super();
		this.reporter = reporter;
	}

	public int getProbeResolution(){
		return probeResolution;
	}
	
	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.RPREC_CMD)
			return;

		// A negative byte becomes an error, and any other byte is stored as the resolution. A
		// payload of any other length completes the handler with the resolution left at 0.
		if (resp.len == 1){
			if (resp.data[0] < 0){
				setErrorReceived("key.error.command.responce.error.text");
			} else{
				probeResolution = resp.data[0];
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
