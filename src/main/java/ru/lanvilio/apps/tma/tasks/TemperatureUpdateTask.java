package ru.lanvilio.apps.tma.tasks;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.controllers.ControllerRegistry;
import ru.lanvilio.apps.tma.controllers.PressureMeterDisplayController;
import ru.lanvilio.apps.tma.controllers.TempChartController;
import ru.lanvilio.apps.tma.controllers.TempMeterDisplayController;
import ru.lanvilio.apps.tma.interfaces.Controller;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.loggin.AppLogger;
import ru.lanvilio.apps.tma.loggin.LogEntry;
import ru.lanvilio.apps.tma.utility.ChartData;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Converter;
import ru.lanvilio.apps.tma.utility.Settings;

/**
 * One polling pass: pushes each probe's temperature to its display, the chart, the log and a
 * mean measurement, then notifies registered controllers.
 */
public class TemperatureUpdateTask
    implements Task
{
    private final List<TemperatureProbeProxy> proxyList;
    /**
     * 0 until the first run. The watchdog reads 0 as "no poll yet".
     */
    private static AtomicLong lastUpdate = new AtomicLong();

    static
    {
        lastUpdate.set(0l);
    }

    public TemperatureUpdateTask(List<TemperatureProbeProxy> proxyList)
    {
        this.proxyList = proxyList;
    }
    
    /**
     * Return the last time this task has been started --
     * i.e. the last time temperatures were updated.
     * This method is intended solely for the purpose of the
     * TempPollingWatchDog class/task so it can reasonably reliable
     * ensure the temp value update is actually being done.
     * @return The time last temperatures were updated.
     */
    public static long getLastUpdateTime()
    {
        return lastUpdate.get();
    }
    
    @Override 
    public void doTask()
    {
        // Stamped first so the log entry and chart data share this time, and so the watchdog sees
        // the poll even if a later step throws.
        lastUpdate.set(System.currentTimeMillis());    

        boolean logginEnabled = Settings.getPropertyBoolean(Constants.IS_LOGGING_ENABLED, false);
            
        ChartData data = new ChartData();
        
        TempChartController tempCtrl = TempMeterArduino.getApplicationController()
                .getTempChartController();
            
        // Get number of samples to be considered for the mean measurement.
        int period = Settings.getPropertyInt(Constants.MEAS_PERIOD, 7);
            
        // Created lazily, so nothing is logged when no enabled probe requests logging.
        LogEntry logEntry = null;
        // cycle thru proxies and add data to temp display
        for (TemperatureProbeProxy proxy : proxyList)
        {
            TempMeterDisplayController controller = proxy.getController();
            // Disabled probes are not displayed, plotted or logged. They still get mean
            // measurements from stored chart values below.
            if (controller.isDisabled() == false)
            {
                // Read once so the display, chart and log all get the same value.
                final double probeTemp = proxy.getTemperature();
                
                // Display updates run later on the JavaFX thread. This loop does not wait for
                // them.
                setDisplayControllerTemp(controller, probeTemp);
                
                // Add temperature to the chart data storage. Only do that
                // for those probes which are designated plot on the chart.
                if (controller.isPlottable() == true)
                {
                    data.addTemp(proxy.getAddress(), probeTemp);
                }
                
                if ( (logginEnabled == true) && (controller.isLogEnabled() == true) )
                {
                    if (logEntry == null)
                    {
                        logEntry = new LogEntry(lastUpdate.get());
                    }
                    logEntry.insert(controller.getName(), probeTemp);
                }
            } // EOF if controller is enabled...

            // collect temperature measurements
            // NOTE that getTemperatureForPeriod would only return number of values
            //      which are actually stored in the temp chart.
            List<Double> list = tempCtrl.getTemperatureForPeriod(proxy.getAddress(), period);
            // The mean needs a full window. With period 7 and only 5 stored values, no
            // measurement is inserted.
            if (list.size() >= period)
            {
                double measure = Converter.getMeanValue(list);
                proxy.getMeasures().insertMeasurement(measure);
            }
        } // EOF TemperatureProbeProxy for loop

        // This if has no braces. It governs only the pressure block that follows.
        if (logEntry != null) // logEntry has been created. That means
        // logging is enabled and probe or probes have requested
        // its data logged.
        // Add pressure information to the same entry.
        if (TempMeterArduino.getApplicationController().isPressureSupported() == true)
        {
            PressureMeterDisplayController ctrl = TempMeterArduino.getApplicationController().getPressureController();
            if (ctrl != null) // If there is no pressure controller the log will not contain pressure information.
            {
                // Pressure is inserted after all probe temperatures, so it is the last value in
                // the entry.
                logEntry.insert(Double.valueOf(ctrl.getProxy().getPressure()));
            }
        } // EOF if app supports pressure probe
            
        // Set temperature data to the charts.
        if (data.isEmpty() == false)
        {
            data.setTime(lastUpdate.get());
            TempChartController.addChartData(data);
        }
                    
        // Logged after the pressure step so the entry is complete when written.
        if (logEntry != null)
        {
            AppLogger.log(logEntry);
        }
        
        // Notify Controllers about temperature update poll.
        for (Controller controller : ControllerRegistry.instance().getControllers())
        {
            // Every registered controller is told about every proxy, disabled ones included:
            // controllers × proxies calls per pass.
            for (TemperatureProbeProxy proxy : proxyList)
            {
                controller.temperatureChanged(proxy);
            }
        } // EOF Notify Controllers block
    } // EOF doTask()

    private void setDisplayControllerTemp(TempMeterDisplayController controller, double temp)
    {
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                controller.setTemperature(temp);
            }
        });
    } // EOF setDisplayControllerTemp
}
