/*
 * Refreshes one probe's display on the JavaFX application thread and then has the chart reconcile
 * its plotted probes with the current set of probe controllers. The probe is looked up by the
 * address given at construction, and the display is updated before the chart is checked.
 */
package ru.lanvilio.apps.tma.tasks;

import javafx.application.Platform;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.controllers.ApplicationController;
import ru.lanvilio.apps.tma.controllers.TempChartController;
import ru.lanvilio.apps.tma.controllers.TempMeterDisplayController;
import ru.lanvilio.apps.tma.interfaces.Task;

public class ProbeSetupUpdateTask
    implements Task
{
    private final String probeAddress;

    public ProbeSetupUpdateTask(String address)
    {
        probeAddress = address;
    }

    @Override
    public void doTask()
    {
        final ApplicationController appC = TempMeterArduino.getApplicationController();
        // doTask runs on the calling thread, such as the TaskExecutor runner, so all control
        // updates are posted to the FX thread.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                TempMeterDisplayController display = appC.getTempProbeController(probeAddress);
                // Tell controller to update its UI control as per current settings.
                display.updateControl();
                
                TempChartController chart = appC.getTempChartController();
                // The chart gets the full controller list so it can compare it with what it
                // already plots.
                chart.checkForAddedRemovedProbes(appC.getTempProbeControllers());
            }
        });
    } // EOF doTask()

} // EOF ProbeSetupUpdateTask class definition
