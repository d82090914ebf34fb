/*
 * Completes on a PRESS_CMD reply and records an error unless the payload is exactly one zero byte.
 * A nonzero byte gives a generic error key, and any other length gives a wrong-parameters key.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;

public class SetPressureParamsHandler extends CommandResponse {

	@Override
	public void responceReceived(Packet resp) {
		if (resp.cmd != Commands.PRESS_CMD)
			return;
	
		if (resp.len == 1){
			if (resp.data[0] != 0){
				setErrorReceived("key.error.command.responce.error.text");
			}
		} else{
			setErrorReceived("key.error.cmd.response.wrong.params");
		}
		setResponceReceived();
	}
	
	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
	}
}
