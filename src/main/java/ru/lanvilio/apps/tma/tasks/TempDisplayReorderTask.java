/*
 * Moves a probe's temperature display within the application view. The move runs on the JavaFX
 * application thread.
 */
package ru.lanvilio.apps.tma.tasks;

import javafx.application.Platform;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.controllers.ApplicationController;
import ru.lanvilio.apps.tma.interfaces.Task;

public class TempDisplayReorderTask
    implements Task
{
    private final TemperatureProbeProxy proxy;
    /**
     * Passed unchanged to reorderTempDisplays to choose the direction.
     */
    private boolean movesUp;
    
    public TempDisplayReorderTask(TemperatureProbeProxy p, boolean up)
    {
        proxy = p;
        movesUp = up;
    }
    
    @Override
    public void doTask()
    {
        // The reorder touches the UI, so it is posted to the FX thread instead of running on the
        // calling thread.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                ApplicationController ac = TempMeterArduino.getApplicationController();
                ac.reorderTempDisplays(proxy, movesUp);
            }
        });
    } // EOF doTask
}
