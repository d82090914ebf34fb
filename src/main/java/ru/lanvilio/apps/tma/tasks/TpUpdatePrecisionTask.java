package ru.lanvilio.apps.tma.tasks;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.GetProbeResolutionHandler;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.interfaces.Task;

/**
 * Asks the device for a probe's resolution. The reply goes to a GetProbeResolutionHandler bound to
 * the proxy.
 */
public class TpUpdatePrecisionTask
    implements Task
{
    private final TemperatureProbeProxy proxy;
    /**
     * Static, so retries are counted across all instances and all probes. It is reset to 0 after a
     * sent request or after the fifth failed attempt.
     */
    private static int retryCounter = 0; // Needed to control a maximum number of re-try attempts.


    public TpUpdatePrecisionTask(TemperatureProbeProxy p)
    {
        proxy = p;
    }
    
    @Override
    public void doTask()
    {
        Operations oper = DeviceAdapter.getOperations();
        GetProbeResolutionHandler cb = new GetProbeResolutionHandler(proxy);
        if (oper.getTempProbePrecision(proxy.getProbeAddress(), cb) == false)
        {
            // Only a false return from the request triggers a retry, scheduled as a new task for
            // now.
            if (++retryCounter < Task.MAX_RETRIES) // If error occurs schedule a new TpUpdatePrecisionTask onto the TaskTimer.
            {
                TaskTimer.instance().scheduleTask(new TpUpdatePrecisionTask(proxy));
            }
            else
            {
                retryCounter = 0;
            }
        }
        else
        {
            retryCounter = 0;
        }
    }
}
