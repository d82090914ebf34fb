package ru.lanvilio.apps.tma.tasks;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.PressureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.SetPressureParamsHandler;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

/**
 * Sends the altitude to the device. Settings, the proxy and its controller are updated only after
 * a reply arrives without error.
 */
public class SetPressureParamsTask
    implements Task
{
    private final PressureProbeProxy proxy;
    private final int altitude;
    /**
     * Static, so the count is shared by every instance of this task. It is reset to 0 after a
     * success or after the fifth failed attempt.
     */
    private static int retryCounter = 0; // Needed to control a maximum number of re-try attempts.

    public SetPressureParamsTask(PressureProbeProxy proxy, int altitude)
    {
        this.proxy = proxy;
        this.altitude = altitude;
    }

    @Override
    public void doTask()
    {
        Operations oper = DeviceAdapter.getOperations();
        
        // When operations are missing or invalid, this run never sends the command. It only tries
        // to reopen the configured port and then reschedules itself.
        if ( (oper == null) || (oper.isValid() == false) )
        // If no operations is available because of a port not being open/ready,
        // close the port and reopen it.
        {
            String portName = Settings.getProperty(Constants.PORT_NAME_KEY, null);
            
            if (portName != null)
            {
                DeviceAdapter.shutdown(); // Make sure port is closed.
                oper = DeviceAdapter.getOperations(portName); // Open the port.
            }
            
            // Attempts 1 to 4 schedule a fresh task for now. The fifth failure gives up and resets
            // the counter, so a later task starts counting from zero.
            if (++retryCounter < Task.MAX_RETRIES)
            {
                TaskTimer.instance().scheduleTask(new SetPressureParamsTask(proxy, altitude));
            }
            else
            {
                retryCounter = 0;
            }
            
            return;
        } // EOF necessary steps to check DeviceAdapter connection readiness and possibly set it up.

        // The cast relies on setPressureParameters returning a SetPressureParamsHandler.
        SetPressureParamsHandler cb = (SetPressureParamsHandler)oper.setPressureParameters(altitude);

        if ( (cb.isResponseReceived() == false) || (cb.isError() == true) )
        {
            if (++retryCounter < Task.MAX_RETRIES) // If error occurs schedule a new SetPressureParamsTask onto the TaskTimer.
            {
                TaskTimer.instance().scheduleTask(new SetPressureParamsTask(proxy, altitude));
            }
            else
            {
                retryCounter = 0;
            }
        }
        else
        {
/* Update Settings and proxy */
Settings.setPropertyInt(Constants.PRESSURE_ALTITUDE_KEY, altitude);
proxy.setAltitude(altitude);

/* Update Controller */
if (proxy.getController() != null)
    proxy.getController().setAltitude(altitude);

            retryCounter = 0; // Reset re-try counter.
        }
    } // EOF doTask()
    
}
