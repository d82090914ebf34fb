/*
 * A JavaFX controller for one temperature probe tile. It shows the rounded reading coloured by
 * trend, the probe precision, the alarm threshold, a chart colour marker, a control-state dot and
 * up/down reorder arrows. FXML initialize runs first. setProxy must come before updateControl,
 * because every per-probe settings key is built from the proxy's address. setTemperature checks
 * the threshold and raises or ceases alarms through the shared static alarmTimer, and an alarm
 * lasts until both its local and external starters are cleared. Precision fetches and reordering
 * are handed to TaskTimer as tasks.
 */
package ru.lanvilio.apps.tma.controllers;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.tasks.AlarmTimer;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.tasks.TempDisplayReorderTask;
import ru.lanvilio.apps.tma.tasks.TpUpdatePrecisionTask;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Converter;
import ru.lanvilio.apps.tma.utility.Measures;
import ru.lanvilio.apps.tma.utility.Settings;

public class TempMeterDisplayController implements Initializable, Comparable<TempMeterDisplayController>
{
	/**
	 * The trend colours are static and shared by every tile. updateColors reloads them from
	 * settings: the static block runs it once at class load, and it can be called again later.
	 */
	public static Paint TEMP_RAISE_PAINT; 
	public static Paint TEMP_FALL_PAINT;
	public static Paint TEMP_NOCHANGE_PAINT; 
	
	private static final Paint DOT_DEF_PAINT	  = Color.web("0xEAEAEA");
	
	private static final Paint RESOLUTION_DEF_PAINT = Color.web			("0x0000b5");
	
	private static final Paint CTRL_ENABLED_PAINT   = Color.web			("#52aa52");
	private static final Paint CTRL_ENGAGED_PAINT   = Color.web			("0xdd1010");
	private static final Paint CTRL_MONITOR_PAINT   = Color.web			("0xCCCC00");
	private static final Paint CTRL_DISABLED_PAINT  = Color.web			("0x000000");
	
	/**
	 * One timer is shared by all tiles. raizeAlarm registers a controller with it and ceaseAlarm
	 * removes it.
	 */
	public static AlarmTimer alarmTimer = new AlarmTimer();
			
	static
	{
		updateColors();
	}
	
	@FXML
	private StackPane probePane;
	
	@FXML
	private Label    probeName;
	
	@FXML
	private Text     tempValue;
	
	@FXML
	private Text 	 resolutionValue;

	@FXML
	private Text     txAlarmValue; 
	
	@FXML 
	private Circle   colorChartDot;
	
	@FXML
	private Rectangle ctrlDot;
	
	@FXML
	private Circle cirUp;
	
	@FXML
	private Circle cirDown;
	
	private TemperatureProbeProxy probeProxy = null;
	
	private ResourceBundle bundle;
	
	/**
	 * Включена ли тревога по температуре для датчика
	 */
	private AtomicBoolean alarmEnabled = new AtomicBoolean(false);
	
	private boolean plotEnabled;
	
	/**
	 * Set true by raizeAlarm. It goes false only when ceaseAlarm finds both starter flags cleared
	 * and the controller still registered.
	 */
	private AtomicBoolean isAlarming = new AtomicBoolean(false);
	
	/**
	 * These flags record who started the alarm: local means the threshold check in setTemperature,
	 * external means a caller passing false to raizeAlarm.
	 */
	private AtomicBoolean alarmStartedLocaly = new AtomicBoolean(false);
	private AtomicBoolean alarmStartedExternaly = new AtomicBoolean(false);
	
	/**
	 * The previous rounded reading, used by setColor only when the trend is UNKNOWN. A value of 0
	 * counts as no previous reading.
	 */
	private double lastTemp = 0;
	
	/**
	 * Stays -1 while no order is stored in settings.
	 */
	private int displayOrder = -1;

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		bundle = resources;
		
		// No proxy exists yet at this point. With alarmEnabled false, setTemperature skips the
		// settings lookup, which would throw a NullPointerException in getKey, and setColor falls
		// back to the unchanged paint.
		setTemperature(0);
		
		setProbeResolution(0);
		
		setControlDisabled();
	}
	
	/**
	 * Returns the previous proxy. Passing null detaches the tile without changing what is shown.
	 */
	public TemperatureProbeProxy setProxy(TemperatureProbeProxy proxy)
	{
		TemperatureProbeProxy oldProxy = probeProxy;
		
		probeProxy = proxy;
		
		if (probeProxy != null)
		{
			probeProxy.setController(this);
		
			updateControl();
		}
		
		return oldProxy;
	}
	
	public static void updateColors()
	{
		TEMP_RAISE_PAINT = Color.web(Settings.getProperty(Constants.TEMP_COLOR_RISE, "0x00CC00"));
		
		TEMP_FALL_PAINT = Color.web(Settings.getProperty(Constants.TEMP_COLOR_FALL, "0xB32400"));
		
		TEMP_NOCHANGE_PAINT = Color.web(Settings.getProperty(Constants.TEMP_COLOR_UNCHANGED, "0xCCCC00"));
	}
	
	/**
	 * Считывает конфигурацию для датчика из настроек
	 */
	public void updateControl()
	{
		// The custom name defaults to the probe address.
		String strProbeName = Settings.getProperty(getKey(Constants.PROBE_CUSTOM_NAME_KEY), probeProxy.getAddress());
		
		setProbeName(strProbeName);
		
		displayOrder = Settings.getPropertyInt(getKey(Constants.PROBE_ORDER_ID), -1);
		
		// Precision arrives later through the scheduled task. Until then the resolution shows 0 in
		// the fall paint as an in-request marker.
		TaskTimer.instance().scheduleTask(new TpUpdatePrecisionTask(probeProxy));
		
		setProbeResolution(0);
		
		setProbeResolutionInRequest();
		
		//plotEnabled
		plotEnabled = Settings.getPropertyBoolean(getKey(Constants.PROBE_USE_ON_CHART_KEY), false);
		
		if (plotEnabled)
		{
			Color color = Color.web(
					Settings.getProperty(getKey(Constants.PROBE_CHART_COLOR_KEY)));
			
			colorChartDot.setFill(color);
			colorChartDot.setOpacity(1);
		}
		else
		{
			colorChartDot.setFill(DOT_DEF_PAINT);
			colorChartDot.setOpacity(0);
		}
		
		// Тревога по температуре
		
		alarmEnabled.set(Settings.getPropertyBoolean(getKey(Constants.PROBE_USE_ALARM_KEY), false));
		
		double alarmTemp;
		if (alarmEnabled.get())
		{
			alarmTemp = Settings.getPropertyDouble(getKey(Constants.PROBE_ALARM_TEMP_KEY), 100);
		}
		else
		{
			// -200 is below the -100 cutoff in setProbeAlarm, so the threshold label is blanked.
			// Turning the alarm off also drops a locally started alarm.
			alarmTemp = -200.0;
			
			if (isAlarming())
			{
				ceaseAlarm(true);
			}
		}
		
		setProbeAlarm(alarmTemp);
		
		//Проверка на значение свойства
		boolean useTabCorr = Settings.getPropertyBoolean(getKey(Constants.PROBE_USE_TEMP_CORR_KEY), false);
		if (probeProxy != null)
		{
			probeProxy.setUseTableTempCorrection(useTabCorr);
		}
		
		//Проверяем пользовательскую коррекцию
		double userCorr = Settings.getPropertyDouble(getKey(Constants.PROBE_TEMP_USER_CORR_KEY), 0);
		probeProxy.setUserTempCorrection(userCorr);
		
		//Затеняем если датчик отключен
		boolean probeDisabled = Settings.getPropertyBoolean(getKey(Constants.PROBE_DISABLED_KEY), false);
		
		// A disabled probe is dimmed to 30% opacity but keeps being updated.
		double opacity = probeDisabled ? 0.3 : 1.0;
		
		probePane.setOpacity(opacity);
		
		// The arrows stay hidden until the mouse enters the tile.
		disableMove();
	}
	
	public boolean isControlAvailable()
	{
		if (probeProxy != null)
		{
			return true;
		}
		
		return false;
	}
	
	@FXML
	public void onContextMenuRequested(ContextMenuEvent event)
	{
		ContextMenu cm = new ContextMenu();

		MenuItem probeConfig = new MenuItem(bundle.getString("key.probe.config.contextMenuItem1"));
		
		probeConfig.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent e)
			{
				runProbeSetupDialog();
			}
		});
		
		cm.getItems().add(probeConfig);
		
		MenuItem ctrlConfig = new MenuItem(bundle.getString("key.probe.config.contextMenuItem3"));
		
		ctrlConfig.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent e)
			{
				runProbeCtrlSetupDialog();
			}
		});
		
		cm.getItems().add(ctrlConfig);	

		// The stop item is offered only while this tile is alarming.
		if (isAlarming())
		{
			SeparatorMenuItem separator = new SeparatorMenuItem();
			
			MenuItem stopAlarm = new MenuItem(bundle.getString("key.probe.config.contextMenuItem2"));
			
			stopAlarm.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent e)
				{
					disableAlarmOnAction();
				}
			});
			
			cm.getItems().add(separator);
			
			cm.getItems().add(stopAlarm);
		}
		
		cm.show(probePane, event.getScreenX(), event.getScreenY());
	}

	
	@FXML
	public void onMouseEntered(MouseEvent event)
	{
		enableMove();
	}
	
	@FXML
	public void onMouseExited(MouseEvent event)
	{
		disableMove();
	}
	
	@FXML
	public void onUpMouseClicked(MouseEvent event)
	{
		// true asks for a move up. The task does the actual reordering.
		Task task = new TempDisplayReorderTask(probeProxy, true);
		
		TaskTimer.instance().scheduleTask(task);
	}

	@FXML
	public void onDownMouseClicked(MouseEvent event)
	{
		Task task = new TempDisplayReorderTask(probeProxy, false);
		
		TaskTimer.instance().scheduleTask(task);
	}
	
	public double getTempOpacity()
	{
		return tempValue.getOpacity();
	}
	
	public void setTempOpacity(double opacity)
	{
		tempValue.setOpacity(opacity);
	}
	
	public boolean isAlarming()
	{
		return isAlarming.get();
	}
	
	public void setControlMonitoring()
	{
		ctrlDot.setFill(CTRL_MONITOR_PAINT);
		
		ctrlDot.setOpacity(1);
	}
	
	public void setControlEnabled()
	{
		ctrlDot.setFill(CTRL_ENABLED_PAINT);
		
		ctrlDot.setOpacity(1);
	}
	
	public void setControlDisabled()
	{
		ctrlDot.setFill(CTRL_DISABLED_PAINT);
		
		ctrlDot.setOpacity(0);
	}
	
	public void setOrder(int order)
	{
		displayOrder = order;
		
		Settings.setPropertyInt(getKey(Constants.PROBE_ORDER_ID), order);
	}
	
	public int getOrder()
	{
		return displayOrder;
	}
	
	public void setControlEngaged()
	{
		ctrlDot.setFill(CTRL_ENGAGED_PAINT);
		
		ctrlDot.setOpacity(1);
	}
	
	private void runProbeSetupDialog()
	{
		ProbeSetupDialogController.launchDialog(bundle, probeProxy);
	}
	
	private void runProbeCtrlSetupDialog()
	{
		CtrlSetupDialogController.launchDialog(bundle, probeProxy);
	}
	
	/**
	 * An external alarm only loses its external part here. A local alarm also has the alarm
	 * setting turned off persistently, so the next reading cannot restart it. Example: with both
	 * flags set, ceaseAlarm(false) leaves the alarm active, then ceaseAlarm(true) clears the last
	 * flag, unregisters the tile and sets isAlarming false.
	 */
	public void disableAlarmOnAction()
	{
		if (isAlarming())
		{
			if (alarmStartedExternaly.get())
			{
				ceaseAlarm(false);
			}
			
			if (alarmStartedLocaly.get())
			{
				ceaseAlarm(true);
				alarmEnabled.set(false);
				Settings.setPropertyBoolean(getKey(Constants.PROBE_USE_ALARM_KEY), alarmEnabled.get());
				setProbeAlarm(-200);	
			}
		}
	}
	
	public TemperatureProbeProxy getProbeProxy()
	{
		return probeProxy;
	}
	
	/**
	 * @return Адрес датчика или null при отсутствии прокси
	 */
	public String getAddress()
	{
		if (probeProxy != null)
		{
			return probeProxy.getAddress();
		}
		
		return null;
	}
	
	public String getName()
	{
		return probeName.getText();
	}
	
	public void setName(String name)
	{
		probeName.setText(name);
		
		// Сохраняем изменения
		String key = String.format(Constants.PROBE_CUSTOM_NAME_KEY, this.getAddress());
		// The key is built the same way getKey builds it, from the pattern and the address.
		Settings.setProperty(key, name);
	}
	
	public boolean isDisabled()
	{
		return Settings.getPropertyBoolean(getKey(Constants.PROBE_DISABLED_KEY), false);
	}
	
	public boolean isPlottable()
	{
		boolean isPlottable = Settings.getPropertyBoolean(getKey(Constants.PROBE_USE_ON_CHART_KEY), false);
		
		// A probe is plottable only if it is chart-enabled and not disabled.
		if (!(isDisabled()) && isPlottable)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isLogEnabled()
	{
		return Settings.getPropertyBoolean(getKey(Constants.PROBE_LOG_TEMP_KEY), false);
	}
	
	private void setProbeName(String name)
	{
		probeName.setText(name);
	}
	
	private void setProbeAlarm(double alarmTemp)
	{
		// Values at or below -100 show as empty text. For example, -200 gives "" and 85.0 gives
		// "85.0".
		String strTemp = (alarmTemp > -100) ? Double.toString(alarmTemp) : "";
		
		txAlarmValue.setText(strTemp);
	}

	/**
	 * Отображает температуру, проверяет порог тревоги и устанавливает цвет
	 * 
	 * @param t измеренная температура
	 */
	public void setTemperature(double t)
	{
		// Rounding comes first, so the threshold is compared against the value that is displayed.
		double temp = Converter.getRoundedTemp(t);
		
		if (alarmEnabled.get())
		{
			double alarmTemp = Settings.getPropertyDouble(getKey(Constants.PROBE_ALARM_TEMP_KEY), -200.0);
			
			// A threshold of 0 or less never triggers. With a threshold of 90, a reading of 90.0
			// raises a local alarm and 89.9 clears only the local part, so an externally started
			// alarm continues.
			if (alarmTemp > 0)
			{
				if (temp >= alarmTemp)
				{
					if (!isAlarming())
					{
						raizeAlarm(true);
					}
				}
				else if (isAlarming())
				{
					ceaseAlarm(true);
				}
			}
		}
		
		// The reading is shown with three decimals.
		tempValue.setText(String.format("%.3f", temp));
		
		setColor(temp);
		
		// lastTemp is updated after setColor, so setColor compares against the previous reading.
		lastTemp = temp;
	}
	
	private void setColor(double currentTemp) 
	{
		if (probeProxy == null)
		{
			tempValue.setFill(TEMP_NOCHANGE_PAINT);
			
			return;
		}
		
		// The proxy's measured trend takes precedence. A direct comparison with the last reading
		// is used only for UNKNOWN.
		Measures.TREND trend = probeProxy.getMeasures().getTrend();
		
		switch (trend)
		{
		case UP:
			tempValue.setFill(TEMP_RAISE_PAINT);
			break;
			
		case DOWN:
			tempValue.setFill(TEMP_FALL_PAINT);
			break;
			
		case SIDE:
			tempValue.setFill(TEMP_NOCHANGE_PAINT);
			break;

		case UNKNOWN:
			// A previous reading of exactly 0, including the initial value, is treated as absent
			// and gives the unchanged colour.
			if (lastTemp != 0)
			{
				if (currentTemp > lastTemp)
				{
					tempValue.setFill(TEMP_RAISE_PAINT);
				}
				else if (currentTemp < lastTemp)
				{
					tempValue.setFill(TEMP_FALL_PAINT);
				}
				else
				{
					tempValue.setFill(TEMP_NOCHANGE_PAINT);
				}
			}
			else
			{
				tempValue.setFill(TEMP_NOCHANGE_PAINT);
			}
			break;
			
		default:
			break;
		}
	}
	
	public void raizeAlarm(boolean localStarter)
	{
		if (localStarter)
		{
			alarmStartedLocaly.set(true);
		}
		else
		{
			alarmStartedExternaly.set(true);
		}
		
		// The guard keeps the tile registered once, even when both a local and an external starter
		// raise the alarm.
		if (!alarmTimer.controllerRegistered(this))
		{
			alarmTimer.addController(this);
		}
		
		isAlarming.set(true);
	}
	
	public void ceaseAlarm(boolean localStopper)
	{
		if (localStopper)
		{
			alarmStartedLocaly.set(false);
		}
		else
		{
			alarmStartedExternaly.set(false);
		}
		
		// Removal waits until both starters are cleared. For example, after local and external
		// raises, ceaseAlarm(true) leaves the external flag set and the alarm keeps running.
		if (canCeaseAlarm())
		{
			if (alarmTimer.controllerRegistered(this))
			{
				alarmTimer.removeController(this);
				
				isAlarming.set(false);
			}
		}
	}
	
	private boolean canCeaseAlarm()
	{
		if (!alarmStartedLocaly.get() && !alarmStartedExternaly.get())
		{
			return true;
		}
		
		return false;
	}
	
	public void setProbeResolutionFromProxy()
	{
		resolutionValue.setText(Double.toString(probeProxy.getPrecision()));
		resolutionValue.setFill(RESOLUTION_DEF_PAINT);		
	}
	
	public void setProbeResolution(double res)
	{
		resolutionValue.setText(Double.toString(res));
		resolutionValue.setFill(RESOLUTION_DEF_PAINT);	
	}
	
	public void setProbeResolutionInRequest()
	{
		// Only the colour changes to mark a pending request. The text keeps its last value.
		resolutionValue.setFill(TEMP_FALL_PAINT);		
	}

	private String getKey(String pattern)
	{
		// Settings keys are per probe: the address fills the pattern's format placeholder. A proxy
		// must be set before this is called.
		return String.format(pattern, probeProxy.getAddress());
	}
	
	private void enableMove()
	{
		// maxIndex is the last index of the controller list. With 4 probes it is 3, so order 0
		// shows only the down arrow and order 3 only the up arrow. An unset order of -1 shows only
		// down.
		int maxIndex = TempMeterArduino.getApplicationController()
				.getTempProbeControllers().size() - 1;
		
		if (getOrder() > 0)
		{
			cirUp.setDisable(false);
			cirUp.setOpacity(0.8);
		}
		
		if (getOrder() < maxIndex)
		{
			cirDown.setDisable(false);
			cirDown.setOpacity(0.8);
		}
	}
	
	private void disableMove()
	{
		cirUp.setDisable(true);
		cirUp.setOpacity(0);
		
		cirDown.setDisable(true);
		cirDown.setOpacity(0);
	}

	@Override
	public int compareTo(TempMeterDisplayController c)
	{
		// This sorts in descending order, so a larger displayOrder comes first. For example,
		// orders 0, 2, 1 sort to 2, 1, 0.
		if (c.displayOrder < displayOrder)
		{
			return -1;
		}
		
		if (c.displayOrder > displayOrder)
		{
			return 1;
		}
		
		return 0;
	}
}
