/*
 * Declares a probe-driven controller. It reacts to temperature and pressure changes, can be
 * disengaged, exposes its control pin, engaged state and level, and receives command reports.
 */
package ru.lanvilio.apps.tma.interfaces;

import ru.lanvilio.apps.tma.adapters.PressureProbeProxy;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.utility.Constants;

public interface Controller extends ReportReceiver {
	void 				init();
	void 				temperatureChanged(TemperatureProbeProxy probe);
	void 				pressureChanged(PressureProbeProxy probe);
	void				disengageController();
	int					getControllingPin();
	boolean				isEngaged();
	Constants.LEVEL		getControllingLevel();
}
