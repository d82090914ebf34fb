/*
 * Checks an init reply against a fixed byte signature followed by one flag byte. It records
 * whether initialization and a pressure sensor were confirmed, then notifies a weakly held
 * receiver.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import java.lang.ref.WeakReference;

import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class InitCmdHandler extends CommandResponse {

	private boolean initiated = false;
	private boolean pressureSensorPresent = false;
	private static final byte[] MAGIC = { 'a', 'l', 'c', '0', 'd', 'i', 's', 't', 'i', '1', '1', 'e', 'r',
			's' };
	private final WeakReference<ReportReceiver> reporter;
 
	public InitCmdHandler(ReportReceiver r) {
		super();
		reporter = new WeakReference<ReportReceiver>(r);
	}
	
	public boolean isInitiated(){
		return initiated;
	}
	
	public boolean isPressureSensorDetected(){
		return pressureSensorPresent;
	}
	
	@Override
	public void responceReceived(Packet resp) {
		// Only a payload of MAGIC.length + 1 bytes, which is 15, is examined. Any other length
		// leaves initiated false with no error set, yet the handler still completes.
		if (resp.len == MAGIC.length + 1) {
			initiated = true;
			for (int idx = 0; idx < MAGIC.length; idx++) {
				if (MAGIC[idx] != resp.data[idx]) {
					initiated = false;
					break;
				}
			}
			if (initiated) {
				// The byte after the signature is the sensor flag, and any nonzero value means a
				// sensor is present.
				pressureSensorPresent = resp.data[MAGIC.length] != (byte) 0;
			} else {
				setErrorReceived("key.error.init.command.failed.text");
			}
		}
		setResponceReceived();
		if (reporter.get() != null)
			reporter.get().report(this);
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		System.out.print("Received INIT timeout - ");
		setTimedout();
		if (reporter.get() != null){
			reporter.get().report(this);
		} else {
			System.out.println("FAIL: receiver==null");
		}
	}

}
