/*
 * Shows one pressure reading and the configured altitude, coloring the pressure text by trend with
 * the paints of TempMeterDisplayController. setProxy attaches the probe proxy and pushes the
 * stored altitude setting into both the proxy and the altitude text. setPressure then draws each
 * new reading.
 */
package ru.lanvilio.apps.tma.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.text.Text;

import ru.lanvilio.apps.tma.adapters.PressureProbeProxy;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Measures;
import ru.lanvilio.apps.tma.utility.Settings;

public class PressureMeterDisplayController implements Initializable {

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@FXML
	private Text pressureValue;
	@FXML
	private Text altitudeValue;
	
	private PressureProbeProxy probeProxy;
	
	private double lastPressure = 0;
	
	public PressureProbeProxy setProxy(PressureProbeProxy proxy) {
		// Returns the previous proxy. A null proxy is stored without touching the display, since
		// updateControl would dereference it.
		PressureProbeProxy oldProxy = probeProxy;
		probeProxy = proxy;
		if (probeProxy != null) { 
			updateControl();
		}
		return oldProxy;
	}

	@FXML
	public void onContextMenuRequested(ContextMenuEvent event) {
	}

	/**
	 * Needs a proxy to be set; a missing altitude setting gives 0.
	 */
	public void updateControl() {
		int altitude = Settings.getPropertyInt(Constants.PRESSURE_ALTITUDE_KEY, 0);
    	probeProxy.setAltitude(altitude);
        setAltitude(altitude);
	}
	
	public void setPressure(double pressure) {
		pressureValue.setText(Double.toString(pressure));
		// The color is chosen before lastPressure is overwritten, so the UNKNOWN case compares
		// with the previous reading.
		changeColor(pressure);
		lastPressure = pressure;
	}

	public void setAltitude(int altitude) {
		altitudeValue.setText(Integer.toString(altitude));
	}
	
	public PressureProbeProxy getProxy() {
		return probeProxy;
	}

	private void changeColor(double pressure) {
		if (probeProxy == null) {
			pressureValue.setFill(TempMeterDisplayController.TEMP_NOCHANGE_PAINT);
			return;
		}
		// The trend comes from the proxy's own current pressure, not from the value passed in.
		Measures.TREND trend = probeProxy.getMeasures().getTrend(probeProxy.getPressure());
		switch (trend) {
			case UP:
				pressureValue.setFill(TempMeterDisplayController.TEMP_RAISE_PAINT);
				break;
			case DOWN:
				pressureValue.setFill(TempMeterDisplayController.TEMP_FALL_PAINT);
				break;
			case SIDE:
				pressureValue.setFill(TempMeterDisplayController.TEMP_NOCHANGE_PAINT);
				break;
			case UNKNOWN:
				// Without a proxy trend, the reading is compared with the last one shown: 750.2
				// then 750.5 paints as rising. The first reading, while lastPressure is still 0,
				// is neutral.
				if (lastPressure != 0) {
					if (pressure > lastPressure) {
						pressureValue.setFill(TempMeterDisplayController.TEMP_RAISE_PAINT);
					} else if (pressure < lastPressure) {
						pressureValue.setFill(TempMeterDisplayController.TEMP_FALL_PAINT);
					} else {
						pressureValue.setFill(TempMeterDisplayController.TEMP_NOCHANGE_PAINT);
					}
				} else {
					pressureValue.setFill(TempMeterDisplayController.TEMP_NOCHANGE_PAINT);
				}
				break;
		}
	}
}
