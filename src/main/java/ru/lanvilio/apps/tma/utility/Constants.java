package ru.lanvilio.apps.tma.utility;

/**
 * Provides an access to frequently used application constants and DEBUG flags.
 */
public abstract class Constants {
    /**
     * These are compile-time false constants, so code guarded by these flags is left out of the
     * build.
     */
    public static final boolean DBG = false;
	public static final boolean DBG1 = false;
	public static final boolean DBG2 = false;
	
	/**
	 * Default serial settings: 38400 baud, 8 data bits, 1 stop bit, parity code 0.
	 */
	public static final int PORT_RATE = 38400;
	public static final int PORT_DATA_BITS = 8;
	public static final int PORT_STOP_BITS = 1;
	public static final int PORT_PARITY = 0;


	// --- Settings keys ---
	// Com-port
	public static final String PORT_NAME_KEY = "port.name";
    /**
     * The key strings below are the names stored in the properties file. Changing one leaves
     * values saved under the old name unread.
     */
    public static final String PORT_SELECT_KEY = "port.selection.manual";
	public static final String PORT_DATA_RATE_KEY = "port.data.rate";
	public static final String PORT_DATA_BITS_KEY = "port.data.bits";
	public static final String PORT_STOP_BITS_KEY = "port.stop.bits";
	public static final String PORT_PARITY_KEY = "port.parity";
	
	// Pins and signals
    public static final String PIN_NUM_KEY = "temp.probes.pin.number";
	
	// Altitude settings
	public static final String PRESSURE_ALTITUDE_KEY = "pressure.altitude";

	// Arduino polling
	public static final String POLL_INTERVAL_KEY = "polling.rate";
	public static final String POLL_CONV_TIME_KEY = "polling.conversion.time";

	// Logging
	public static final String LOG_FILE_LOCATION_DIR = "log.dir.location";
	/**
	 * Like the other names in this group, this holds a settings key, not the setting's value.
	 */
	public static final String IS_LOGGING_ENABLED = "logging.enabled";

	// User interface
    public static final String CHART_INTERVAL_MIN = "chart.timeline.length";

	// Localization
	public static final String RESOURCES_BUNDLE_NAME = "resources.bundle.name";
	public static final String RESOURCES_LOCALE = "resources.locale";

	/* --- Probe display and common settings --- */
	public static final String TEMP_COLOR_RISE = "temp.display.color.rise";
	public static final String TEMP_COLOR_FALL = "temp.display.color.fall";
	public static final String TEMP_COLOR_UNCHANGED = "temp.display.color.unchanged";
	public static final String MEAS_PERIOD = "measurement.period";

	/**
	 * Pin levels. The same two names are listed for CTRL_PIN_LEVEL.
	 */
	public enum LEVEL {LOW, HIGH}

	/**
	 * These are templates filled with String.format. For example,
	 * String.format(PROBE_DISABLED_KEY, romCode) gives "probe.<romCode>.disabled".
	 */
	public static final String PROBE_ORDER_ID = "probe.%s.id";                          // %s - romCode
    public static final String PROBE_RESOLUTION_KEY = "probe.%s.resolution";            // %s - romCode
	public static final String PROBE_DISABLED_KEY = "probe.%s.disabled";                // %s - romCode
	public static final String PROBE_CUSTOM_NAME_KEY = "probe.%s.customName";           // %s - romCode
	public static final String PROBE_USE_ON_CHART_KEY = "probe.%s.useOnChart";          // %s - romCode
	public static final String PROBE_CHART_COLOR_KEY = "probe.%s.chartColor";           // %s - romCode
	public static final String PROBE_LOG_TEMP_KEY = "probe.%s.logTemp";		            // %s - romCode
	/**
	 * This key and the next one are also filled with the probe ROM code.
	 */
	public static final String PROBE_USE_ALARM_KEY = "probe.%s.useAlarm";
	public static final String PROBE_ALARM_TEMP_KEY = "probe.%s.alarmTemp";
	public static final String PROBE_USE_TEMP_CORR_KEY = "probe.%s.useTableTempCorr";   // %s - romCode
	public static final String PROBE_TEMP_USER_CORR_KEY = "probe.%s.userTempCorr";      // %s - romCode

	public static final String PRESSURE_CHART_LINE_COLOR = "pressure.chart.line.color";


	/* --- Settings for controllers --- */
	public static final String CTRL_PIN = "ctrl.%s.pin";                    // %s - controller#
	public static final String CTRL_PIN_LEVEL = "ctrl.%s.pin.level";        // %s - controller# - LOW, HIGH


	/**
	 * Each switching condition pairs an ".enabled" flag key with a value key.
	 */
	public static final String CTRL_TEMP_ON = "ctrl.%s.temp.on";            // %s - controller# - switch controller on at specified temperature
	public static final String CTRL_USE_DELAY_ON = "ctrl.%s.delay.on.enabled";    // %s - controller#
	public static final String CTRL_DELAY_ON = "ctrl.%s.delay.on";          // %s - controller# - switch controller on with specified delay after trigger temperature reached
    public static final String CTRL_USE_DELTA_ON = "ctrl.%s.delta.on.enabled";    // %s - controller#
    public static final String CTRL_DELTA_ON = "ctrl.%s.delta.on";          // %s - controller# - switch controller on when temperature rises with specified delta
	public static final String CTRL_USE_PRESSURE_ON = "ctrl.%s.pressure.on.enabled";// %s - controller#
	public static final String CTRL_PRESSURE_PERIOD_ON = "ctrl.%s.pressure.on.period";// %s - controller#
	public static final String CTRL_USE_ALARM_ON = "ctrl.%s.alarm.on.enabled";    // %s - controller#

	public static final String CTRL_USE_CTRL_OFF = "ctrl.%s.ctrl.off.enabled";    // %s - controller#
	public static final String CTRL_TEMP_OFF = "ctrl.%s.temp.off";          // %s - controller# - switch controller off at specified temperature
	public static final String CTRL_USE_DELAY_OFF = "ctrl.%s.delay.off.enabled";// %s - controller#
	public static final String CTRL_DELAY_OFF = "ctrl.%s.delay.off";        // %s - controller# - switch controller off with specified delay after trigger temperature reached
    public static final String CTRL_USE_DELTA_OFF = "ctrl.%s.delta.off.enabled";    // %s - controller#
    public static final String CTRL_DELTA_OFF = "ctrl.%s.delta.off";          // %s - controller# - switch controller off when temperature drops with specified delta
	public static final String CTRL_USE_PRESSURE_OFF = "ctrl.%s.pressure.off.enabled";    // %s - controller#
	public static final String CTRL_PRESSURE_PERIOD_OFF = "ctrl.%s.pressure.off.period";  // %s - controller#
	public static final String CTRL_USE_ALARM_OFF = "ctrl.%s.alarm.off.enabled";    // %s - controller#

	public static final String CTRL_ENABLED = "ctrl.%s.enabled";    // %s - controller#

	/**
	 * These are fixed keys without %s, so only one set of hob pin settings exists.
	 */
	public static final String HOB_CTRL_PIN_PLUS = "ctrl.hob.pin.plus";
	public static final String HOB_CTRL_PIN_MINUS = "ctrl.hob.pin.minus";
	public static final String HOB_CTRL_PIN_SWITCH = "ctrl.hob.pin.switch";
}
