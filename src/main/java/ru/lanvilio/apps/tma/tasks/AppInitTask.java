/*
 * Initialises the device for the probe pin. When no operations object exists yet, it obtains one
 * for the saved port name. The receiver is held weakly, so the handler gets null if the receiver
 * has been collected.
 */
package ru.lanvilio.apps.tma.tasks;

import java.lang.ref.WeakReference;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.InitCmdHandler;
import ru.lanvilio.apps.tma.controllers.SetupDialogController;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

public class AppInitTask implements Task {
	private final WeakReference<ReportReceiver>reporter;
	
	public AppInitTask(final ReportReceiver r) {
		reporter = new WeakReference<ReportReceiver>(r);
	}
	
	@Override
	public void doTask() {
		Operations operations = DeviceAdapter.getOperations();
		
		if (operations == null) {
			final String portName = Settings.getProperty(Constants.PORT_NAME_KEY, null);
			operations = DeviceAdapter.getOperations(portName);
		}
		
		// Nothing is sent when no operations object can be obtained or it reports itself invalid.
		if (operations != null && operations.isValid()) {
			final InitCmdHandler handler = new InitCmdHandler(reporter.get());
			// The probes are on the fixed PROBE_PIN.
			if (operations.init(SetupDialogController.PROBE_PIN, handler) == false) {
			}
		}
	}
}
