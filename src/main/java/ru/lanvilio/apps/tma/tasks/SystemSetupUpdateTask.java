/*
 * Runs system setup on the JavaFX application thread, reporting progress through the status bar's
 * message keys. When port validation is requested, it opens and configures the port named in
 * Settings and shows an error dialog owned by the given stage if that fails. Otherwise it skips
 * the port and goes straight to the start step. The ApplicationController is started only while it
 * has no probe controllers, so a repeated setup update does not start it twice.
 */
package ru.lanvilio.apps.tma.tasks;

import javafx.application.Platform;
import javafx.stage.Stage;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.ArduinoOperations;
import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.PortConnection;
import ru.lanvilio.apps.tma.controllers.ApplicationController;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.DialogFactory;
import ru.lanvilio.apps.tma.utility.Settings;

public class SystemSetupUpdateTask
    implements Task
{
    /**
     * When false, the port is not touched and only the start step runs.
     */
    private final boolean portValidationRequired;
    /**
     * Owner window for the error dialog shown when the port cannot be made ready.
     */
    private final Stage appStage;
    
    public SystemSetupUpdateTask(boolean validation, Stage stage)
    {
        portValidationRequired = validation;
        appStage = stage;
    }

    @Override
    public void doTask()
    {
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                ApplicationController.AppStatusBar bar = TempMeterArduino.getApplicationController().getMessageBar();
                if (portValidationRequired == true)
                {
bar.setMessage("key.msg.system.trying.port");

                    // A missing or empty port name, a missing connection or a failed configure all
                    // come back as false here.
                    boolean portOpened = doPortValidation();
if (portOpened == true)
{
    bar.setMessage("key.msg.system.port.is.ready");
    ApplicationController appC = TempMeterArduino.getApplicationController();
    // An empty controller list is taken to mean the application has not been started yet.
    if (appC.getTempProbeControllers().size() == 0) // Make sure we have NO probe controllers!!!
    {
        appC.start();
    }
}
else
    DialogFactory.showErrorDialog(appStage,
                    "key.error.dialog.title",
                    "key.error.system.setup.header",
                    "key.error.port.open.error" );
                }
                else
                {
                    // This branch starts the controller without any port check, under the same
                    // empty-list condition as the validated branch.
                    ApplicationController appC = TempMeterArduino.getApplicationController();
                    if (appC.getTempProbeControllers().size() == 0) // Make sure we have NO probe controllers!!!
                    {
                        appC.start();
                    }
                }
            }

            private boolean doPortValidation()
            {
                // Open the configured port and configure its connection parameters.
                String portName = Settings.getProperty(Constants.PORT_NAME_KEY, "");
                // A missing or empty port name fails early, before any port is opened.
                if ((portName == null) || (portName.isEmpty()))
                {
                    return false;
                }

                // Passing a name makes DeviceAdapter open that port. The result is cast because
                // only ArduinoOperations exposes the port connection.
                ArduinoOperations oper = (ArduinoOperations)DeviceAdapter.getOperations(portName);
                PortConnection portConn = oper.getPortConnection();

                // The port settings come from Constants. The configure result is the validation
                // result.
                return ( (portConn != null) ? portConn.configure(Constants.PORT_RATE, Constants.PORT_DATA_BITS,
                        Constants.PORT_STOP_BITS, Constants.PORT_PARITY) : false);
            } // EOF doPortValidation()
        });
    } // EOF doTask()
    
}
