/*
 * Runs an on/off control cycle for one CtrlProbeController. Each processX method handles one
 * controller state using the latest probe reading and moves the controller between IDLE,
 * MONITORING_UP, ENGAGED and MONITORING_DOWN according to per-probe settings looked up through the
 * controller's getKey. The shared timestamp marks when the current phase began, and the delay
 * checks measure elapsed time from it. Replies to engage and disengage requests arrive through the
 * two Responce methods, which settle the state by timeout, error or success. Optional pressure
 * checks over recent chart samples show a warning before a switch, and an alarm may be raised
 * after it.
 */
package ru.lanvilio.apps.tma.controllers;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.DisengageControlHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.EngageControlHandler;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Converter;
import ru.lanvilio.apps.tma.utility.DialogFactory;
import ru.lanvilio.apps.tma.utility.Settings;

public class CtrlProbeHelper {

    /**
     * Held weakly so the helper does not keep the controller reachable; every method dereferences
     * it directly and so relies on the controller still being alive while it calls the helper.
     */
    private final WeakReference<CtrlProbeController> cref;
    private final ApplicationController appController;
    /**
     * Milliseconds since the epoch, restarted on entering MONITORING_UP or MONITORING_DOWN, on a
     * failed delay recheck and on each successful response; the delay checks subtract it from the
     * current time.
     */
    private long timestamp = 0;

    public CtrlProbeHelper(CtrlProbeController controller) {
        this.appController = TempMeterArduino.getApplicationController();
        this.cref = new WeakReference<>(controller);
    }

    public void processIDLE(TemperatureProbeProxy proxy) {
        double tempOn = Settings.getPropertyDouble(cref.get().getKey(Constants.CTRL_TEMP_ON), 0.0);
        // A missing setting reads as the 0.0 default, so zero means control is not configured,
        // which also makes an on threshold of exactly 0 unusable.
        if (tempOn == 0) {
            // no control settings;
            return;
        }
        // engage debounce
        if (proxy.getTemperature() >= tempOn) {
            cref.get().setState(CtrlProbeController.STATES.MONITORING_UP);
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Three paths: with no delay configured it engages at once; once the delay has passed it
     * rechecks the threshold and engages or falls back to IDLE; inside the delay it engages early
     * only if the reading beats the threshold by more than the delta. Example with tempOn 60,
     * delay 30 s, delta 2: at 10 s a reading of 62.5 engages, 61 keeps waiting; at 30 s a reading
     * of 59 returns to IDLE.
     */
    public void processMONITORING_UP(TemperatureProbeProxy proxy) {
        long currentTime = System.currentTimeMillis();
        // apply delay and delta conditions
        if (Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_DELAY_ON), false)) {
            // Setting is in seconds; the default 0 makes the delay count as elapsed on the first
            // call.
            int delayOn = Settings.getPropertyInt(cref.get().getKey(Constants.CTRL_DELAY_ON), 0) * 1000;
            if (currentTime - timestamp >= delayOn) {
                // in case of timer already exceed delay period we check again the temperature condition only and run engage
                double tempOn = Settings.getPropertyDouble(cref.get().getKey(Constants.CTRL_TEMP_ON), 0.0);
                if (proxy.getTemperature() >= tempOn) {
                    boolean usePressure = Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_PRESSURE_ON), false);
                    // The pressure warning only informs the user; engage runs whether or not the
                    // dialog was shown.
                    if (usePressure && isPressureIncreased()) {
                        DialogFactory.showWarningDialog(
                                TempMeterArduino.getPrimaryStage(),
                                "key.msg.pressure.increased.title",
                                "key.msg.pressure.increased.header",
                                "key.msg.pressure.increased.on.key");
                    }
                    engage(proxy);
                } else {
                    // The reading dropped back below tempOn during the delay, so the cycle
                    // restarts and processIDLE must see the threshold crossed again.
                    cref.get().setState(CtrlProbeController.STATES.IDLE);
                    timestamp = currentTime;
                }
            } else {
                if (Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_DELTA_ON), false)) {
                    double tempOn = Settings.getPropertyDouble(cref.get().getKey(Constants.CTRL_TEMP_ON), 0.0);
                    double deltaTempOn = Settings.getPropertyDouble(cref.get().getKey(Constants.CTRL_DELTA_ON), 0.0);
                    if (proxy.getTemperature() > tempOn + deltaTempOn) {
                        boolean usePressure = Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_PRESSURE_ON), false);
                        if (usePressure && isPressureIncreased()) {
                            DialogFactory.showWarningDialog(
                                    TempMeterArduino.getPrimaryStage(),
                                    "key.msg.pressure.increased.title",
                                    "key.msg.pressure.increased.header",
                                    "key.msg.pressure.increased.on.key");
                        }
                        engage(proxy);
                    }
                }
            }
        } else {
            boolean usePressure = Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_PRESSURE_ON), false);
            if (usePressure && isPressureIncreased()) {
                DialogFactory.showWarningDialog(
                        TempMeterArduino.getPrimaryStage(),
                        "key.msg.pressure.increased.title",
                        "key.msg.pressure.increased.header",
                        "key.msg.pressure.increased.on.key");
            }
            engage(proxy);
        }
    }

    /**
     * Mirror of processMONITORING_UP for switching off, using a strict comparison for the delay.
     * Example with tempOff 40 and delta 3: inside the delay 36.5 disengages early while 38 waits;
     * after the delay any reading under 40 disengages, otherwise the state returns to ENGAGED.
     */
    public void processMONITORING_DOWN(TemperatureProbeProxy proxy) {
        if (Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_DELAY_OFF), false)) {
            long currentTime = System.currentTimeMillis();
            int delayOff = Settings.getPropertyInt(cref.get().getKey(Constants.CTRL_DELAY_OFF), 0) * 1000;
            if (currentTime - timestamp > delayOff) {

                double tempOff = Settings.getPropertyDouble(cref.get().getKey(Constants.CTRL_TEMP_OFF), 0.0);
                if (proxy.getTemperature() < tempOff) {
                    boolean usePressure = Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_PRESSURE_OFF), false);
                    if (usePressure && isPressureDecreased()) {
                        DialogFactory.showWarningDialog(
                                TempMeterArduino.getPrimaryStage(),
                                "key.msg.pressure.increased.title",
                                "key.msg.pressure.increased.header",
                                "key.msg.pressure.increased.off.key");
                    }
                    disengage(proxy);
                } else {
                    // Temperature recovered to tempOff or above, so control stays on and
                    // processENGAGED watches again.
                    cref.get().setState(CtrlProbeController.STATES.ENGAGED);
                    timestamp = currentTime;
                }
            } else {
                if (Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_DELTA_OFF), false)) {
                    double tempOff = Settings.getPropertyDouble(cref.get().getKey(Constants.CTRL_TEMP_OFF), 0.0);
                    double tempDeltaOff = Settings.getPropertyDouble(cref.get().getKey(Constants.CTRL_DELTA_OFF), 0.0);
                    if (proxy.getTemperature() < tempOff - tempDeltaOff) {
                        boolean usePressure = Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_PRESSURE_OFF), false);
                        if (usePressure && isPressureDecreased()) {
                            DialogFactory.showWarningDialog(
                                    TempMeterArduino.getPrimaryStage(),
                                    "key.msg.pressure.increased.title",
                                    "key.msg.pressure.increased.header",
                                    "key.msg.pressure.increased.off.key");
                        }
                        disengage(proxy);
                    }
                }
            }
        } else {
            boolean usePressure = Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_PRESSURE_OFF), false);
            if (usePressure && isPressureDecreased()) {
                DialogFactory.showWarningDialog(
                        TempMeterArduino.getPrimaryStage(),
                        "key.msg.pressure.increased.title",
                        "key.msg.pressure.increased.header",
                        "key.msg.pressure.increased.off.key");
            }
            disengage(proxy);
        }
    }

    /**
     * Leaving ENGAGED needs both the per-probe switch-off option and a nonzero off threshold; a
     * reading below that threshold starts the switch-off delay.
     */
    public void processENGAGED(TemperatureProbeProxy proxy) {
        if (!Settings.getPropertyBoolean(cref.get().getKey(Constants.CTRL_USE_CTRL_OFF), false)) {
            // the ctrl off is disabled for this probe
            return;
        }
        double tempOff = Settings.getPropertyDouble(cref.get().getKey(Constants.CTRL_TEMP_OFF), 0.0);
        if (tempOff == 0) {
            // no control settings;
            return;
        }
        if (proxy.getTemperature() < tempOff) {
            cref.get().setState(CtrlProbeController.STATES.MONITORING_DOWN);
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * On timeout or error the state falls back to IDLE only if it is still CTRL_ON_RESP_WAITING,
     * so a state changed meanwhile is left alone; an error also shows its message key on the
     * message bar. Success marks the controller ENGAGED and restarts the timestamp.
     */
    public void processEngageResponce(EngageControlHandler hdl) {
        if (hdl.isTimedout()) {
            if (cref.get().getState() == CtrlProbeController.STATES.CTRL_ON_RESP_WAITING) {
                cref.get().setState(CtrlProbeController.STATES.IDLE);
            }
        } else if (hdl.isError()) {
            appController.getMessageBar().setMessage(hdl.getLastErrorKey());
            if (cref.get().getState() == CtrlProbeController.STATES.CTRL_ON_RESP_WAITING) {
                cref.get().setState(CtrlProbeController.STATES.IDLE);
            }
        } else {
            cref.get().setState(CtrlProbeController.STATES.ENGAGED);
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Same rules as processEngageResponce with the outcomes reversed: failures restore ENGAGED
     * from CTRL_OFF_RESP_WAITING and success returns to IDLE.
     */
    public void processDisengageResponce(DisengageControlHandler hdl) {
        if (hdl.isTimedout()) {
            if (cref.get().getState() == CtrlProbeController.STATES.CTRL_OFF_RESP_WAITING) {
                cref.get().setState(CtrlProbeController.STATES.ENGAGED);
            }
        } else if (hdl.isError()) {
            appController.getMessageBar().setMessage(hdl.getLastErrorKey());
            if (cref.get().getState() == CtrlProbeController.STATES.CTRL_OFF_RESP_WAITING) {
                cref.get().setState(CtrlProbeController.STATES.ENGAGED);
            }
        } else {
            cref.get().setState(CtrlProbeController.STATES.IDLE);
            timestamp = System.currentTimeMillis();
        }
    }

    private void engage(TemperatureProbeProxy proxy) {
        cref.get().engage();
        checkStartAlarm(proxy, Constants.CTRL_USE_ALARM_ON);
    }

    private void disengage(TemperatureProbeProxy proxy) {
        cref.get().disengage(false);
        checkStartAlarm(proxy, Constants.CTRL_USE_ALARM_OFF);
    }

    /**
     * Raises the alarm only when the given setting is on, the proxy has a controller and that
     * controller is not already alarming, so repeated transitions do not raise it twice.
     */
    private void checkStartAlarm(TemperatureProbeProxy proxy, String key) {
        if (Settings.getPropertyBoolean(cref.get().getKey(key), false) &&
                proxy.getController() != null &&
                !proxy.getController().isAlarming()) {
            proxy.getController().raizeAlarm(false);
        }
    }

    /**
     * True when the samples are valid and either the average of the first seven exceeds the last
     * seven by more than 0.3 or the middle maximum exceeds the first average by more than 0.3.
     * Example: begin 1.0, end 0.6 gives true; begin 1.0, end 1.1, max 1.4 also gives true since
     * 1.4 > 1.3.
     */
    private boolean isPressureIncreased() {
        // The -1 default means no period, which yields empty measurements whose valid() is false,
        // so the check reports false.
        int period = Settings.getPropertyInt(cref.get().getKey(Constants.CTRL_PRESSURE_PERIOD_ON), -1);
        Measurements meas = getPressureMeasurements(period);
        if (meas.valid()) {
            if ((meas.beginPeriod - meas.endPeriod) > 0.3 || (meas.periodMax > (meas.beginPeriod + 0.3))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opposite test: the last average exceeds the first by more than 0.3, or the middle minimum is
     * more than 0.3 below the first average.
     */
    private boolean isPressureDecreased() {
        int period = Settings.getPropertyInt(cref.get().getKey(Constants.CTRL_PRESSURE_PERIOD_OFF), -1);
        Measurements meas = getPressureMeasurements(period);
        if (meas.valid()) {
            if ((meas.endPeriod - meas.beginPeriod) > 0.3 || (meas.periodMin < (meas.beginPeriod - 0.3))) {
                return true;
            }
        }
        return false;
    }

    private Measurements getPressureMeasurements(int period) {
        Measurements meas = new Measurements();
        if (period > 0) {
            List<Double> items = appController.getPressureChartController().getPressureForPeriod(period);
            // A list shorter than the requested period leaves the measurements unprocessed and
            // therefore invalid.
            if (items.size() >= period) {
                meas.process(items);
            }
        }
        return meas;
    }

    /**
     * Summarises a sample list as the rounded averages of its first and last seven values plus the
     * minimum and maximum of the values between; zero serves as the unset marker for all four
     * fields.
     */
    private class Measurements {
        public double beginPeriod = 0, endPeriod = 0, periodMin = 0, periodMax = 0;

        public void process(List<Double> values) {
            int begin = 0, end = 0;
            for (int i = 0; i < values.size(); i++) {
                double value = values.get(i).doubleValue();
                // Example with 20 samples: indices 0 to 6 feed the begin average, 13 to 19 the end
                // average and 7 to 12 the min and max. With 14 or fewer samples no index reaches
                // the middle branch, so min and max stay 0 and valid() fails.
                if (i < 7) {
                    // first 7 samples
                    beginPeriod += value;
                    begin++;
                } else if (i >= values.size() - 7) {
                    // last 7 samples
                    endPeriod += value;
                    end++;
                } else {
                    // samples in between
                    if ((periodMin == 0) || value < periodMin) {
                        periodMin = value;
                    }
                    if ((periodMax == 0) || value > periodMax) {
                        periodMax = value;
                    }
                }
            }
            // The running sums are overwritten with their rounded averages, so these fields only
            // hold averages after process returns.
            this.beginPeriod = Converter.getRoundedPressure(beginPeriod / begin);
            this.endPeriod = Converter.getRoundedPressure(endPeriod / end);
        }

        public boolean valid() {
            // All four must be nonzero, so an unprocessed or too-short sample list is rejected.
            if (beginPeriod != 0 && endPeriod != 0 && periodMax != 0 && periodMin != 0) {
                return true;
            }
            return false;
        }
    }
}
