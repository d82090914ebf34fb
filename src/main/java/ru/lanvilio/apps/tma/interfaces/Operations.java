/*
 * Declares the device command set: status check, initialisation on a pin, probe address and
 * precision queries, temperature polling control, pressure parameters, engaging, disengaging and
 * pulsing a control pin, shutdown, and handler registration per pin. Most commands take a
 * CommandResponse handler and return a boolean, and several tasks treat false as a failed send and
 * retry. The polling-change and pressure calls instead return a response object that the caller
 * inspects.
 */
package ru.lanvilio.apps.tma.interfaces;

import ru.lanvilio.apps.tma.adapters.ProbeAddress;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.utility.Constants;

public interface Operations {
	public abstract boolean 		isValid();
	public abstract boolean			checkStatus(CommandResponse handler);
	public abstract boolean 		init(final int tempDevicesPin, CommandResponse handler);
	public abstract boolean 		getTempProbeAddresses(CommandResponse handler);
	public abstract boolean 		getTempProbePrecision(ProbeAddress address, CommandResponse handler);
	public abstract boolean 		setTempProbePrecision(ProbeAddress address, double precision, CommandResponse handler);
	public abstract boolean 		startTemperaturePolling(final int pollInterval, final int conversionTimeMax, CommandResponse handler);	
	public abstract CommandResponse stopTemperaturePolling();
	public abstract CommandResponse changeTemperaturePollingParams(final int pollInterval, final int conversionTimeMax);
	public abstract CommandResponse setPressureParameters(final int pollInterval);
	public abstract boolean 		engageControl(byte pin, CommandResponse handler, Constants.LEVEL level);
	public abstract boolean 		disengageControl(byte pin, CommandResponse handler, Constants.LEVEL level);
	public abstract boolean 		impulseControl(byte pin, CommandResponse handler);
	public abstract boolean 		down(CommandResponse handler);
	public abstract void			registerHandler(byte pin, CommandResponse handler);
	public abstract boolean 		isRegistered(byte pin);
	
}
