/*
 * Applies a new pressure reading when pressure support is on. It stores the reading on the probe
 * proxy and its display controller, then adds a timestamped point to the pressure chart. Once
 * enough readings exist, it also records a measurement.
 */
package ru.lanvilio.apps.tma.tasks;

import java.util.List;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.PressureProbeProxy;
import ru.lanvilio.apps.tma.controllers.PressureChartController;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Converter;
import ru.lanvilio.apps.tma.utility.PressureData;
import ru.lanvilio.apps.tma.utility.Settings;

public class PressureUpdateTask implements Task {
	private final PressureProbeProxy proxy;
	private final double pressure;
	
	public PressureUpdateTask(PressureProbeProxy proxy, double pressure) {
		super();
		this.proxy 		= proxy;
		this.pressure 	= pressure;
	}
	
	@Override
	public void doTask() {
		if (TempMeterArduino.getApplicationController().isPressureSupported()) { //pressure support enabled
			proxy.setPressure(pressure);
			// The display controller may be absent, in which case only the proxy is updated.
			if (proxy.getController() != null)
				proxy.getController().setPressure(pressure);
			
			final PressureData pressureData = new PressureData(System.currentTimeMillis(), pressure);
			//add time and value to the pressure chart model
			PressureChartController.addChartData(pressureData);
			
			//handle pressure value for measurements array
			final PressureChartController ctrl = TempMeterArduino.getApplicationController().getPressureChartController();
			final int period = Settings.getPropertyInt(Constants.MEAS_PERIOD, 7);
			final List<Double> list = ctrl.getPressureForPeriod(period);
			//ensure measurement period for pressure
			if (list.size() >= period) {
				final double measure = Converter.getMeanValue(list);
				proxy.getMeasures().insertMeasurement(measure);
			}
		}
	}

}
