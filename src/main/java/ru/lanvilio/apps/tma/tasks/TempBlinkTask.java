package ru.lanvilio.apps.tma.tasks;

import ru.lanvilio.apps.tma.controllers.TempMeterDisplayController;
import ru.lanvilio.apps.tma.interfaces.Task;

/**
 * While the probe alarms, flips the temperature opacity between 0 and 1 every 500 ms by
 * rescheduling this same instance.
 */
public class TempBlinkTask
    implements Task
{
    private final TempMeterDisplayController controller;
    
    public TempBlinkTask(TempMeterDisplayController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public void doTask()
    {
        if (controller.isAlarming() == true)
        {
System.out.println("Probe Alarming!");
            // Exact comparison works because only 0.0 and 1.0 are set here. Any other opacity
            // stays unchanged, but the task still reschedules.
            if (controller.getTempOpacity() == 0.0)
            {
System.out.println("Set probe Opacity to 1.0");
                controller.setTempOpacity(1.0);
            }
            else if (controller.getTempOpacity() == 1.0)
            {
                System.out.println("Set probe Opacity to 0.0");
                controller.setTempOpacity(0.0);
            }
    
            long nextBlink = System.currentTimeMillis() + 500;
System.out.println("Restart the task!");
            TaskTimer.instance().scheduleTask(nextBlink, this);
        }
        else
        {
System.out.println("Alarm ceased - exit Blink task!");
            // Restores full opacity so the temperature is not left hidden when the alarm stops
            // mid-blink.
            controller.setTempOpacity(1.0);
            
            // No need to do clean up here -- 'this' object will be GCed
            // as soon as there is no scheduled/running tasks associated with it.
        }
    }
    
} // EOF TempBlinkTask class definition
