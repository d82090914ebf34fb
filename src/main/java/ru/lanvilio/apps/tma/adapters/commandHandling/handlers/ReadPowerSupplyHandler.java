/*
 * Reads the power mode from a READPS_CMD reply, where byte 1 means parasite power and 0 means not.
 * The handler completes for any payload.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;

public class ReadPowerSupplyHandler extends CommandResponse {

	private boolean isParasitePowered = false;
	
	public boolean isParasitePowered(){
		return isParasitePowered;
	}

	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.READPS_CMD)
			return;

		// Other byte values or other lengths leave the previous flag unchanged.
		if (resp.len == 1) {
			if (resp.data[0] == 0){
				isParasitePowered = false;
			} else if(resp.data[0] == 1){
				isParasitePowered = true;
			} else{
				// TODO: error
			}
		}
		setResponceReceived();		
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
	}
}
