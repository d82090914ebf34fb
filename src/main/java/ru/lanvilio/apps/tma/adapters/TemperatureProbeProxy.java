package ru.lanvilio.apps.tma.adapters;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.GetProbeResolutionHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.SetProbeResolutionHandler;
import ru.lanvilio.apps.tma.controllers.TempMeterDisplayController;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Converter;
import ru.lanvilio.apps.tma.utility.Measures;
import ru.lanvilio.apps.tma.utility.ResourceUtil;
import ru.lanvilio.apps.tma.utility.Settings;

/**
 * "Wrapper" object that is added to Tables on TempMeterArduino main screen
 * As it has inner representation of probe.. Table only needs storing this objects 
 * and properly modify it at layout and settings view changes (additions, removals, etc.)
 * 
 */
public class TemperatureProbeProxy implements ReportReceiver {

	// temperature range shown in the UI
	private static final double MAX_TEMP = 150;
	private static final double MIN_TEMP = -50;

	private final ProbeAddress probeAddress;
	/**
	 * Starts below MIN_TEMP and stays there until setTemperature is called.
	 */
	private double temperature = -200;
	private double precision = 0;
	private double userTempCorrection = 0;
	private boolean useTableCorrection = false;
	private int order = 100;
	private Measures measures = new Measures(1000);
	
	// kinda soft ref to controller for UI
	private WeakReference<TempMeterDisplayController> tmdc = null;
	
	public TemperatureProbeProxy(ProbeAddress address) {
		probeAddress = address;
	}
	
	/**
	 * Held weakly, so the proxy does not keep the controller alive; getController returns null if
	 * it was never set or has been collected.
	 */
	public void setController(TempMeterDisplayController c) {
		tmdc = new WeakReference<TempMeterDisplayController>(c);
	}
	
	public TempMeterDisplayController getController() {
		return tmdc == null ? null : tmdc.get();
	}
	
	public String getAddress() {
		return probeAddress.toString();
	}
	
	public ProbeAddress getProbeAddress() {
		return probeAddress;
	}
	
	public void setName(String name) {
		// The name is dropped when no controller is attached.
		if(getController() != null) getController().setName(name);
	}
	
	public void setPrecision(double prec) {
		precision = prec;
	}
	
	public double getPrecision() {
		return precision;
	}
	
	public void setTemperature(double temp) {
		temperature = temp;
	}
	
	// raw temperature with table and user corrections applied
	public double getTemperature() {
		// The table correction replaces the raw value, then the user offset is added. E.g. raw
		// 78.0, table off, user +0.5 gives 78.5.
		return tableCorrectedTemp(temperature) + userTempCorrection;
	}
	
	public List<Double> getSupportedPrecisions() {
		return getProbeSupportedPrecisions();
	}
	
	public double getMinTemp() {
		return MIN_TEMP; // fixed now
	}
	
	public double getMaxTemp() {
		return MAX_TEMP; // fixed now
	}
	
	public void setUserTempCorrection(double corr) {
		userTempCorrection = corr;
	}
	
	public void setUseTableTempCorrection(boolean useCorr) {
		useTableCorrection = useCorr;
	}
	
	public Measures getMeasures() {
		return measures;
	}
	
	/**
	 * Stored under "probe.<address>.id", so each probe keeps its own order across runs.
	 */
	public void setOrder(int newOrder) {
		order = newOrder;
		String key = String.format(Constants.PROBE_ORDER_ID, getAddress());
		Settings.setPropertyInt(key, order);
	}
	
	public int getOrder() {
		return order;
	}
	
	private List<Double> getProbeSupportedPrecisions() {	
		// A new list is built on every call, so callers may change it freely; steps go from 1/2
		// down to 1/16.
		List<Double> resolutions = new LinkedList<Double>();
		resolutions.add(Double.valueOf(0.5d)); // 1.0/2
		resolutions.add(Double.valueOf(0.25d)); // 1.0/4
		resolutions.add(Double.valueOf(0.125d)); // 1.0/8
		resolutions.add(Double.valueOf(0.0625d)); // 1.0/16
		return resolutions;
	}
	
	
	private double tableCorrectedTemp(double temp) {
		if(useTableCorrection) {
			return Converter.getCorrectedTemp(temp);
		}
		return temp;
	}

	/* 
	 * Here we process reports from devices
	 * Probe resolution responses are translated
	 * to human resolution double values. 
	 */
	@Override
	public void report(CommandResponse cmdresp) {
		// Without a controller only the error is shown. The later failure branches leave precision
		// unchanged and ask the controller to re-read it from the proxy.
		final TempMeterDisplayController controller = getController();
		if(controller == null) {
			String error = ResourceUtil.getResources().getString("key.error.internal.text");
			reportError(error);
			return;
		} else if(!cmdresp.isResponseReceived()) {
			String error = ResourceUtil.getResources().getString("key.error.get.command.response.text");
			reportError(error);
			showPrecisionFromProxy(controller);
			return;
		} else if(cmdresp.isError()) {
			String error = ResourceUtil.getResources().getString(cmdresp.getLastErrorKey());
			reportError(error);
			showPrecisionFromProxy(controller);
			return;
		} else {
			// A resolution read from the device is shown and saved, so the setup dialog offers it.
			if(cmdresp instanceof GetProbeResolutionHandler) {
				GetProbeResolutionHandler handler = (GetProbeResolutionHandler)cmdresp;
				precision = Converter.convertResolution(handler.getProbeResolution());
				final double resolution = precision;
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						controller.setProbeResolution(resolution);
					}
				});
				Settings.setPropertyDouble(String.format(Constants.PROBE_RESOLUTION_KEY, getAddress()), precision);
			} else if(cmdresp instanceof SetProbeResolutionHandler) {
				SetProbeResolutionHandler handler = (SetProbeResolutionHandler)cmdresp;
				// Only a successful set is saved, under "probe.<address>.resolution".
				precision = handler.getPresision(); // should be the equal to the requested
				showPrecisionFromProxy(controller);
				String key = String.format(Constants.PROBE_RESOLUTION_KEY, getAddress());
				Settings.setPropertyDouble(key, precision);
			}
		}
	}
	
	// Replies come on the serial port's thread; the display is changed on the FX application thread.
	private void showPrecisionFromProxy(final TempMeterDisplayController controller) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				controller.setProbeResolutionFromProxy();
			}
		});
	}

	private void reportError(final String error) {
				// JavaFX nodes must be changed on the FX application thread; runLater lets this be
				// called from any thread.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						TempMeterArduino.getApplicationController().getMessageBar().setMessage(error);
					}
				});
	}
}
