package ru.lanvilio.apps.tma.adapters;

import java.lang.ref.WeakReference;

import ru.lanvilio.apps.tma.controllers.PressureMeterDisplayController;
import ru.lanvilio.apps.tma.utility.Measures;

/**
 * Proxy object holding pressure sensor data, its measures
 * and the pressure meter display controller.
 */
//
public class PressureProbeProxy {
	
	/* Private / protected */
	//
	private int altitude = 0;
	private double pressure = 0;
	
	/**
	 * Initial state: altitude and pressure start at 0 until they are set.
	 */
	private Measures measures = new Measures(1000);
	
	/* Pressure meter display controller */
	//
	private	WeakReference<PressureMeterDisplayController> pmdc = null;
	
	/* Setters */
	//
	public void setController( PressureMeterDisplayController c ) {
		// The proxy does not keep the controller alive; after it is collected, getController()
		// returns null.
		this.pmdc = new WeakReference<PressureMeterDisplayController>(c);
	}
	
	public PressureMeterDisplayController getController() {
		// pmdc stays null until setController() is called, so calling this earlier throws
		// NullPointerException.
		return pmdc.get();
	}
	
	public void setPressure( double press ) {
		this.pressure = press;
	}
	
	public double getPressure() {
		return this.pressure;
	}
	
	public void setAltitude( int alt ) {
		this.altitude = alt;
	}
	
	public int getAltitude() {
		return this.altitude;
	}
	
	public Measures getMeasures() {
		return measures;
	}
}
