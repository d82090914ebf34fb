/*
 * Handles the reply to a shutdown request. A one-byte zero sets shutdown, and a one-byte 255
 * records a not-initialized error. The receiver is notified on reply or timeout.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import java.lang.ref.WeakReference;

import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;

public class DownCmdHandler extends CommandResponse {
	
	private boolean shutdown = false;
	/**
	 * Held weakly, so this handler does not keep the receiver alive. Once the receiver is
	 * collected, reports are skipped.
	 */
	private final WeakReference<ReportReceiver> receiver;
	
	public DownCmdHandler(ReportReceiver r) {
		super();
		receiver = new WeakReference<ReportReceiver>(r);
	}
	
	public boolean isShutdown(){
		return shutdown;
	}
	
	@Override
	public void responceReceived(Packet resp) {
		// The command byte is not checked, so any reply delivered here completes the handler.
		if (resp.len == 1){
			if (resp.data[0] == 0){
				shutdown = true;
			} else if (resp.data[0] == (byte) 255){
				setErrorReceived("key.error.cmd.response.not.initialized");
			}
		}
		setResponceReceived();
		if (receiver.get() != null)
			receiver.get().report(this);
	}

	@Override
	public void timeoutResponce(Packet cmd) {
		setTimedout();
		System.out.print("Received DOWN timeout - ");
		if (receiver.get() != null){
			receiver.get().report(this);
			System.out.println("OK");
		} else{			
			System.out.println("FAIL: receiver==null");
		}
	}

}
