/*
 * Holds the shared state of a pending device command. Subclasses read each reply packet and decide
 * whether to set the received, error or timed-out flags. Callers either poll waitForResponse or
 * read the flags afterwards.
 */
package ru.lanvilio.apps.tma.adapters.commandHandling.handlers;

import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;

public abstract class CommandResponse {

	/**
	 * Volatile, so a thread blocked in waitForResponse sees a flag set by the thread that delivers
	 * the reply.
	 */
	private volatile boolean responseReceived = false;
	private volatile boolean timedout = false;
	private String lastErrorKey = "";
	private boolean errorReceived = false;

	public boolean isResponseReceived() {
		return responseReceived;
	}

	public boolean isTimedout() {
		return timedout;
	}
	
	public boolean isError(){
		return errorReceived;
	}
	
	public String getLastErrorKey(){
		return lastErrorKey;
	}

	protected void setResponceReceived() {
		this.responseReceived = true;
	}

	protected void setTimedout() {
		this.timedout = true;
	}

	protected void setErrorReceived(String errorKey) {
		this.errorReceived = true;
		this.lastErrorKey = errorKey;
	}

	public abstract void responceReceived(Packet resp);
	public abstract void timeoutResponce(Packet cmd);

	/**
	 * Returns true as soon as either a reply or a timeout has been flagged, so callers still need
	 * isTimedout to tell them apart. Returns false once millis elapse or on interrupt. With 1000
	 * it checks about twenty times, 50 ms apart.
	 */
	public boolean waitForResponse(long millis) {
		long current = System.currentTimeMillis();
		while (System.currentTimeMillis() < current + millis) {
			if (responseReceived || timedout) {
				return true;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		return false;
	}

}
