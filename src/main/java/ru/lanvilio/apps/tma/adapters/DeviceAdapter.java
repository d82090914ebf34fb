package ru.lanvilio.apps.tma.adapters;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import jssc.SerialPortList;

import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.utility.Constants;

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
				// configure() also blocks for 2.5 s.
				newPort.configure( 
							Constants.PORT_RATE,
							Constants.PORT_DATA_BITS,
							Constants.PORT_STOP_BITS,
							Constants.PORT_PARITY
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
