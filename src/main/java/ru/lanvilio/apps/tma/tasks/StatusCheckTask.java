package ru.lanvilio.apps.tma.tasks;

import java.lang.ref.WeakReference;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.StatusCheckHandler;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

/**
 * Checks device status and reports the result. The receiver is held only weakly, so a queued task
 * does not keep it alive.
 */
public class StatusCheckTask
    implements Task
{
    private final WeakReference<ReportReceiver> reporter;
    
    public StatusCheckTask(ReportReceiver r)
    {
        reporter = new WeakReference<ReportReceiver>(r);
    }
    
    @Override
    public void doTask()
    {
        Operations operations = DeviceAdapter.getOperations();
        if (operations == null)
        // If no operations is available because of a port not being open/ready,
        // open the configured port.
        {
            // When no port is configured, the name is null and is passed on as is.
            String portName = Settings.getProperty(Constants.PORT_NAME_KEY, null);
            operations = DeviceAdapter.getOperations(portName);
        } // EOF necessary steps to check DeviceAdapter connection readiness and possibly set it up.

        // One handler carries either the port failure or the status result. The receiver may
        // already be collected, so it can be null here.
        StatusCheckHandler handler = new StatusCheckHandler(reporter.get());
        if ( (operations == null) || (operations.isValid() == false) )
        // It seems port connection is NOT open.
        // Report status check failure and return.
        {
            // With no receiver left, the failure is dropped without any report.
            if (reporter.get() != null)
            {
                handler.setPortNotDefined();
                reporter.get().report(handler);
            }
            return; // Nothing else to do - bail out from here!
        }
        
        // Results reach the receiver through the handler, so a false return needs no action here.
        if (operations.checkStatus(handler) == false)
        {
            // Nothing to do here on failure.
        }
    } // EOF doTask()
}
