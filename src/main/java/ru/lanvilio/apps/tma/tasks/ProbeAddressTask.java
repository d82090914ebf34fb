/*
 * Requests the addresses of the temperature probes. When no operations object exists yet, it
 * obtains one for the saved port name. Replies go to a ProbeAddressHandler that reports to a
 * weakly held receiver, so the receiver can be collected while the request is pending.
 */
package ru.lanvilio.apps.tma.tasks;

import java.lang.ref.WeakReference;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.ProbeAddressHandler;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

public class ProbeAddressTask implements Task {
    private final WeakReference<ReportReceiver> reporter;

    public ProbeAddressTask(final ReportReceiver r) {
        reporter = new WeakReference<>(r);
    }

    @Override
    public void doTask() {
        Operations operations = DeviceAdapter.getOperations();

        if (operations == null) {
            final String portName = Settings.getProperty(Constants.PORT_NAME_KEY, null);
            operations = DeviceAdapter.getOperations(portName);
        }

        // If no operations object can be obtained or it is not valid, no request is sent and
        // nothing is reported.
        if (operations != null && operations.isValid()) {
            final CommandResponse handler = new ProbeAddressHandler(reporter.get());
            if (!operations.getTempProbeAddresses(handler)) {
            }
        }
    }
}
