/*
 * Collects 8-byte probe addresses from a GETADDR_CMD reply into a list and notifies a weakly held
 * receiver on reply or timeout.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import ru.lanvilio.apps.tma.adapters.ProbeAddress;
import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class ProbeAddressHandler extends CommandResponse {

	/**
	 * Returned directly by getProbeAddresses and appended to by every matching reply, so a second
	 * reply adds to the earlier entries.
	 */
	private List<ProbeAddress> probes = new LinkedList<ProbeAddress>();
	private final WeakReference<ReportReceiver> reporter;
	
	public ProbeAddressHandler(ReportReceiver r) {
		super();
		reporter = new WeakReference<ReportReceiver>(r);
	}
	
	public List<ProbeAddress> getProbeAddresses(){
		return probes;
	}
	
	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.GETADDR_CMD)
			return;
		// A one-byte reply is recorded as an error and adds no addresses.
		if (resp.len == 1){
			setErrorReceived("");
		} else{
			// Trailing bytes that fall short of a full address are ignored. A length of 20 yields
			// two addresses.
			int probeCount = resp.len / 8;
			for (int idx = 0; idx < probeCount; idx++){
				byte[] addr = new byte[8];
				int begin = idx*8;
				int end = begin + 8;			
				int cnt = 0;
				for (int idx2 = begin; idx2 < end; idx2++ ){
					addr[cnt++] = resp.data[idx2];
				}				
				probes.add(new ProbeAddress(addr));
			}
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

}
