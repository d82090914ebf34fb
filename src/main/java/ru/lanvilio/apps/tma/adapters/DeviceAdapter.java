package ru.lanvilio.apps.tma.adapters;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import jssc.SerialPortList;

import ru.lanvilio.apps.tma.interfaces.Operations;

/* Arduino device adapter */
//
public class DeviceAdapter {
	
	/* enumerate ports in the system */
	//
	public static ObservableList<String> enumeratePorts() {
		ObservableList<String> result = FXCollections.observableArrayList();
		
		// Returns an empty list when the system has no serial ports.
		for (String portName : SerialPortList.getPortNames()) {
			result.add(portName);
		}
		return result;
	}
	
	/* return Arduino operations proxy object if such port exist and is available */
	//
	public static Operations getOperations( String portName ) {
		// All callers share one ArduinoOperations. An open connection with the same name, compared
		// case-insensitively, is reused without reopening; a closed one is reopened.
		PortConnection currPort = operations.getPortConnection();
		if ( currPort != null && currPort.isOpen() ) {
			if ( currPort.getName().equalsIgnoreCase( portName ) )
				return operations;
			
			// The old connection stays set until the new port opens. If opening fails, operations
			// keeps the closed connection and isValid() returns false.
			currPort.close();
		}
		PortConnection newPort = new PortConnection(portName);
		if ( !newPort.isOpen() ) {
			if ( newPort.open() ) {
				// 38400 baud, 8 data bits, 1 stop bit, no parity. configure() also blocks for 2.5
				// s.
				newPort.configure( 
							38400,
							8,
							1,
							0
				);
				operations.setPortConnection( newPort );
			}
		}
		return operations;	// return operations which can be invalid ...
	}
	
	public static Operations getOperations() {
		// Returns non-null once any port has been set, even if that port is now closed.
		if ( operations.getPortConnection() != null )
			return operations;
		return null;	
	}
	
	public static void shutdown() {
		PortConnection currPort = operations.getPortConnection();
		if ( currPort != null ) {
			// The connection is cleared only if it was still open.
			if (currPort.isOpen() ) {
				currPort.close();
				operations.setPortConnection(null);
			}
		}		
	}
	
	private static ArduinoOperations	operations = new ArduinoOperations();
}
