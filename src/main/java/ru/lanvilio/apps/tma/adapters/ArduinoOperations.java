/*
 * Implements Operations on top of one PortConnection: each method builds a Packet with CmdCreator
 * and hands it, together with a CommandResponse, to PortConnection.send, which registers the
 * handler before writing. Most methods are asynchronous and only report whether the send
 * succeeded, with the reply reaching the handler later. stopTemperaturePolling,
 * changeTemperaturePollingParams and setPressureParameters instead block for the reply and return
 * their handler. With no connection set, methods return false, do nothing, or return an unanswered
 * handler; the connection is supplied through setPortConnection, which DeviceAdapter calls after
 * opening and configuring a port.
 */
package ru.lanvilio.apps.tma.adapters;

import ru.lanvilio.apps.tma.adapters.commandHandling.CmdCreator;
import ru.lanvilio.apps.tma.adapters.commandHandling.Packet;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.ChangePollParamsHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.SetPressureParamsHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.StopTempPollHandler;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Converter;

/* Implementation of Operation interface to communicate to Arduino via serial port */
//
public class ArduinoOperations implements Operations
{
	/* Operations status */
	//
	@Override
	public boolean isValid() {
		// Only an open port counts as valid; the other methods check just for null, so with a
		// closed port PortConnection.send prints a message and returns false.
		if ( port != null && port.isOpen() )
			return true;
		return false;
	}
	
	@Override
	public boolean checkStatus( CommandResponse handler ) {
		boolean	result = false;
		if ( port != null ) {
			Packet	statusCmd = CmdCreator.createCheckStatusCommand();
			result = port.send( statusCmd, handler );
		}
		return result;
	}
	
	/* 1-wire devices init sequence */
	//
	@Override
	public boolean init( int tempDevicesPin, CommandResponse handler ) {
		boolean	result = false;
		if ( port != null ) {
			// Only the low eight bits of the pin number are sent, so a pin number of 200 becomes
			// the byte -56.
			Packet	initCmd = CmdCreator.createInitCommand( (byte)tempDevicesPin );
			result = port.send( initCmd, handler );
		}
		return result;
	}
	
	/* Temperature probes getters */
	//
	@Override
	public boolean getTempProbeAddresses( CommandResponse handler ) {
		boolean result = false;
		if ( port != null ) {
			Packet probeAddrCmd = CmdCreator.createGetAddressCommand();
			result = port.send( probeAddrCmd, handler );
		}
		return result;
	}
	
	@Override
	public boolean getTempProbePrecision( ProbeAddress addr, CommandResponse handler ) {
		boolean result = false;
		if ( port != null ) {
			Packet cmd = CmdCreator.createGetResolutionCommand( addr.getAddress() );
			result = port.send( cmd, handler );
		}
		return result;
	}
	
	/* Temperature probes setters */
	//
	@Override
	public boolean setTempProbePrecision( ProbeAddress addr, double precision, CommandResponse handler ) {
		boolean result = false;
		if ( port != null ) {
			// Converter turns the precision value into the device's resolution byte before the
			// command is built.
			byte res = Converter.convertResolution(precision);
			Packet cmd = CmdCreator.createSetResolutionCommand( addr.getAddress(), res );
			result = port.send( cmd, handler );
		}
		return result;
	}
	
	/* Temperature polling */
	//
	@Override
	public boolean startTemperaturePolling( int pollInterval, int conversionTimeMax, CommandResponse handler ) {
		boolean result = false;
		if ( port != null  ) {
			Packet	cmd = CmdCreator.createStartPollCommand( pollInterval, conversionTimeMax );
			result = port.send( cmd, handler );
		}
		return result;
	}
	
	@Override
	public CommandResponse stopTemperaturePolling() {
		// Synchronous: the caller is blocked for up to CMD_TIMEOUT_MS waiting for the reply. The handler
		// is returned even when there is no port or the send failed, so the caller must inspect
		// it.
		StopTempPollHandler cb = new StopTempPollHandler();			
		if ( port != null ) {
			Packet cmd = CmdCreator.createStopPollCommand();
			if ( port.send( cmd, cb ) )
				cb.waitForResponse( CmdCreator.CMD_TIMEOUT_MS );
		}
		return cb;
	}
	
	@Override
	public CommandResponse changeTemperaturePollingParams( int pollInterval, int conversionTimeMax ) {
		// Same blocking pattern as stopTemperaturePolling, and the handler is also given the
		// requested interval and conversion time. The wait result is not used, so the caller
		// learns the outcome only from the returned handler.
		ChangePollParamsHandler cb = new ChangePollParamsHandler( pollInterval, conversionTimeMax );
		if ( port != null ) {
			Packet cmd = CmdCreator.createChangePollCommand( pollInterval, conversionTimeMax );
			if ( port.send( cmd, cb ) )
				cb.waitForResponse( CmdCreator.CMD_TIMEOUT_MS );
		}
		return cb;
	}
	
	/* Pressure probe params */
	//
	@Override
	public CommandResponse setPressureParameters( int altitude ) {
		SetPressureParamsHandler cb = new SetPressureParamsHandler();
		if ( port != null ) {
			Packet cmd = CmdCreator.createSetPressureParamsCommand( altitude );
			if ( port.send( cmd, cb ) )
				cb.waitForResponse( CmdCreator.CMD_TIMEOUT_MS );
		}
		return cb;
	}
	
	/* Pins control */
	//
	@Override
	public boolean engageControl( byte pin, CommandResponse handler, Constants.LEVEL ctrlLevel ) {
		boolean result = false;
		if ( port != null ) {
			// Engage drives the pin to its active level: with LEVEL.HIGH it applies power, and
			// with LEVEL.LOW it removes it.
			boolean applyPower = (ctrlLevel == Constants.LEVEL.HIGH);
			Packet cmd = CmdCreator.createPinCommand( pin, applyPower );
			result = port.send( cmd, handler );
		}
		return result;
	}
	
	@Override
	public boolean disengageControl( byte pin, CommandResponse handler, Constants.LEVEL ctrlLevel ) {
		boolean result = false;
		if ( port != null ) {
			// Mirror of engageControl: power is applied only for an active-low control, so
			// LEVEL.HIGH turns the pin off and LEVEL.LOW turns it on.
			boolean applyPower = (ctrlLevel == Constants.LEVEL.LOW);
			Packet cmd = CmdCreator.createPinCommand( pin, applyPower );
			result = port.send( cmd, handler );
		}
		return result;
	}
	
	@Override
	public boolean impulseControl( byte pin, CommandResponse handler ) {
		boolean result = false;
		if ( port != null ) {
			Packet cmd = CmdCreator.createPinImpulseCommand( pin );
			result = port.send( cmd, handler );
		}
		return result;
	}

	/* Down device */
	//
	@Override
	public boolean down( CommandResponse handler ) {
		boolean	result = false;
		if ( port != null ) {
			Packet	downCmd = CmdCreator.createDownCommand();
			result = port.send( downCmd, handler );
		}
		return result;
	}

	/* Register respose's handlers */
	//
	@Override
	public void registerHandler( byte command, CommandResponse handler ) {
		if ( port != null ) {
			// Handlers registered here persist and fire for every incoming packet with this
			// command code, and registering the same code again replaces the earlier handler.
			// Without a connection the call is dropped silently.
			port.register( command, handler );
		}
	}
	
	/* Private part */
	//
	private PortConnection	port = null;
	
	/* Constructors */
	//
	public ArduinoOperations() {
	}
	
	/* Setter / Getter */
	//
	public void setPortConnection( PortConnection conn ) {
		port = conn;
	}
	
	public PortConnection getPortConnection() {
		return port;
	}
	
	@Override
	public boolean isRegistered (byte command) {
		// With no connection nothing can be registered, so the answer is false.
		if (port != null && port.isRegistered(command) )
			return true;
		return false;
	}
}
