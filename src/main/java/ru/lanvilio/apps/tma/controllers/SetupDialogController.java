/*
 * Shows a modal setup window, fills its controls from stored settings and, on OK, checks and
 * applies the edited values. Loading the FXML in launchDialog runs initialize, where
 * setCurrentSettings reads stored values into the public current* fields. Those fields both seed
 * the controls and act as the baseline that exitSetupDialog compares against. Only changed poll
 * parameters, chart length and altitude are pushed to the running app, as tasks scheduled on
 * TaskTimer. saveSettings then persists the values. Both OK and Cancel schedule a
 * SystemSetupUpdateTask and close the window, while a number that fails to parse shows an error
 * and keeps the window open.
 */
package ru.lanvilio.apps.tma.controllers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.PressureProbeProxy;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.tasks.ChangePollParametersTask;
import ru.lanvilio.apps.tma.tasks.SetPressureParamsTask;
import ru.lanvilio.apps.tma.tasks.SystemSetupUpdateTask;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.DialogFactory;
import ru.lanvilio.apps.tma.utility.Settings;

/**
 * @file
 * @brief Single Window Controller Class. Used in setup dialog
 */

public class SetupDialogController implements Initializable {

    /**
     * Classpath path of the dialog layout, resolved against this class in launchDialog.
     */
    private static final String SETUP_DIALOG_FXML = "/ru/lanvilio/apps/tma/SetupDialog.fxml";
    
    /**
     * Kept from initialize so showErrorDialog can look up localized error texts later.
     */
    private ResourceBundle bundle;
    
    @FXML private ChoiceBox<String> portCB;
    @FXML private ChoiceBox<Integer> pinCB;
    @FXML private CheckBox cbPortManual;
    @FXML private TextField tfPortManual;
    @FXML private TextField altitudeTF;
    @FXML private ChoiceBox<Integer> probeIntervalCB;
    @FXML private TextField convTF;
    @FXML private TextField logLocationDir;
    @FXML private Button btnChangeDirLocation;
    @FXML private ChoiceBox<Integer> cbChartLenght;
    @FXML private ColorPicker cpTempRise;
    @FXML private ColorPicker cpTempFall;
    @FXML private ColorPicker cpTempUnchange;
    @FXML private Button okBtn;
    @FXML private Button cancelBtn;
    
    public static final int PROBE_PIN = 4;
    /**
     * Filled by setCurrentSettings. exitSetupDialog compares the edited values with these to
     * decide which tasks to schedule, then overwrites them so saveSettings stores the new state.
     */
    public String currentPort = "";
    public boolean currentIsPortManual = false;
    public Integer currentAltitude = 0;
    public int currentPollInterval = 0;
    public int currentConvTime = 0;
    public int currentChartInterval = 10;
    
    /**
     * Set by launchDialog only after the FXML load, so it is still null while initialize runs. It
     * is handed to SystemSetupUpdateTask when the dialog closes.
     */
    private Stage appStage = null;
    
    /**
     * Static, so every dialog instance shares the same item lists, filled once by the static block
     * below.
     */
    private final static ObservableList<Integer> PROBE_CHECK_INTERVAL = FXCollections.observableArrayList(); // in ms
    private final static ObservableList<Integer> CHART_LENGTH_LIST = FXCollections.observableArrayList(); // in m
    
    static {
        for(int interval : new int[] { 0, 500, 1000, 2000, 3000, 5000 }) {
            PROBE_CHECK_INTERVAL.add(interval);
        }
        
        // Chart lengths are in minutes. exitSetupDialog multiplies the chosen one by 60 before
        // handing it to the chart controllers, so 20 becomes 1200.
        for(int chartLength : new int[] { 5, 10, 20, 30 }) {
            CHART_LENGTH_LIST.add(chartLength);
        }
    }
    
    /**
     * Loading the FXML creates the controller and runs initialize before any Stage exists. show()
     * does not block, so this method returns while the window is still open. An IOException from
     * loading is only printed, and then no window appears.
     */
    public static void launchDialog(ResourceBundle bundle) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setResources(bundle);
            
            fxmlLoader.setLocation(SetupDialogController.class.getResource(SetupDialogController.SETUP_DIALOG_FXML));
            final Pane dialogPane = fxmlLoader.load();
            
            final Stage dialog = new Stage();
            // APPLICATION_MODAL blocks input to the application's other windows until this one
            // closes.
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.setResizable(false);
            
            Scene scene = new Scene(dialogPane);
            dialog.setScene(scene);
            dialog.setTitle(bundle.getString("key.setup.system.title"));
            dialog.getIcons().add(new Image(SetupDialogController.class.getResource(TempMeterArduino.APPLICATION_ICON_32).toString()));
            ((SetupDialogController)fxmlLoader.getController()).setApplicationStage(TempMeterArduino.getPrimaryStage());

            // Deferred so that it runs after dialog.show() below, when the dialog has a size. For
            // example, a primary stage at x=100 with width 800 and a dialog 400 wide gives x = 100
            // + 400 - 200 = 300.
            Platform.runLater(new Runnable() {
                
                @Override
                public void run() {
                    Stage primaryStage = TempMeterArduino.getPrimaryStage();
                    double x = primaryStage.getX() + (primaryStage.getWidth() / 2.0) - (dialog.getWidth() / 2.0);
                    double y = primaryStage.getY() + (primaryStage.getHeight() / 2.0) - (dialog.getHeight() / 2.0);
                    dialog.setX(x); dialog.setY(y); 
                }
            });
            
            dialog.show();
            
        } catch(IOException e) { e.printStackTrace(); }
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        bundle = resources;

        setCurrentSettings();
        cbPortManual.setSelected(currentIsPortManual);
        // The stored port is selected in this freshly enumerated list, so it is picked only if the
        // combo holds a matching entry.
        portCB.setItems(DeviceAdapter.enumeratePorts());
        // The manual-port flag decides which input is active: the port list when it is false, the
        // text field when it is true.
        portCB.setDisable(currentIsPortManual);
        tfPortManual.setDisable(!currentIsPortManual);
        
        if(currentIsPortManual) {
            tfPortManual.setText(currentPort);
        } else if (!currentPort.isEmpty()) {
            portCB.getSelectionModel().select(currentPort); 
        }
        
        altitudeTF.setText(Integer.toString(currentAltitude));
        convTF.setText(Integer.toString(currentConvTime));
        probeIntervalCB.setItems(PROBE_CHECK_INTERVAL);
        if (currentPollInterval >= 0) probeIntervalCB.getSelectionModel().select(new Integer(currentPollInterval));
        
        /*** Color settings for single Temperature Display ***/
        String tempRiseColor = Settings.getProperty(Constants.TEMP_COLOR_RISE,
                TempMeterDisplayController.TEMP_RAISE_PAINT.toString());
        // The stored value is Color.toString output, which Color.web parses back. When nothing is
        // stored, the display controller's default paint is used.
        cpTempRise.setValue(Color.web(tempRiseColor));

        String tempFallColor = Settings.getProperty(Constants.TEMP_COLOR_FALL,
                TempMeterDisplayController.TEMP_FALL_PAINT.toString());
        cpTempFall.setValue(Color.web(tempFallColor));

        String tempUnchangedColor = Settings.getProperty(Constants.TEMP_COLOR_UNCHANGED, 
                TempMeterDisplayController.TEMP_NOCHANGE_PAINT.toString());
        cpTempUnchange.setValue(Color.web(tempUnchangedColor));
        
        /*** Directory Location where log files will be saved ***/
        logLocationDir.setText(Settings.getProperty(Constants.LOG_FILE_LOCATION_DIR, Settings.getPropertyFileLocation()));
        
        cbChartLenght.setItems(CHART_LENGTH_LIST);
        cbChartLenght.getSelectionModel().select(new Integer(currentChartInterval));
    }
    
    /**
     * Stores the stage that is later passed to SystemSetupUpdateTask.
     */
    public void setApplicationStage(Stage stage) {
        appStage = stage;
    }
    
    @FXML
    public void onChangeDirLocationAction(ActionEvent event) {
        
        // A path that does not exist is dropped, so the chooser opens at its own default.
        // Cancelling the chooser returns null and leaves the field unchanged.
        String currentLocation = logLocationDir.getText();
        File initialLocation = null;
        if (!currentLocation.isEmpty()) {
            initialLocation = new File(currentLocation);
            if (!initialLocation.exists()) initialLocation = null;              
        }
        
        DirectoryChooser dc = new DirectoryChooser();
        if(initialLocation != null)
            dc.setInitialDirectory(initialLocation);
        dc.setTitle("Choose the Log File Location");
        
        File selectedDir = dc.showDialog(logLocationDir.getScene().getWindow());
        if(selectedDir != null) {
            System.out.println("Selected Dir: "+selectedDir);
            logLocationDir.setText(selectedDir.getPath());
        }
    }
    
    @FXML
    public void onPortManualSelectionAction(ActionEvent event) {
        // Keeps exactly one of the port inputs enabled, matching the checkbox.
        portCB.setDisable(cbPortManual.isSelected());
        tfPortManual.setDisable(!cbPortManual.isSelected());
    }
    
    /**
     * Reads the device setting from the settings storage
     */
    private void setCurrentSettings() {
        // Defaults apply when a key is absent: automatic port, no port, altitude 0, 1000 ms poll
        // interval, 750 conversion time and a 10-minute chart.
        currentIsPortManual = Settings.getPropertyBoolean(Constants.PORT_SELECT_KEY, false);
        currentPort = Settings.getProperty(Constants.PORT_NAME_KEY, "");
        currentAltitude = Settings.getPropertyInt(Constants.PRESSURE_ALTITUDE_KEY, 0);
        currentPollInterval = Settings.getPropertyInt(Constants.POLL_INTERVAL_KEY, 1000);
        currentConvTime = Settings.getPropertyInt(Constants.POLL_CONV_TIME_KEY, 750);
        currentChartInterval = Settings.getPropertyInt(Constants.CHART_INTERVAL_MIN, 10);
    }
    
    /**
     * Values are read and checked in order. The first unparsable number shows an error and
     * returns, leaving the window open and nothing saved.
     */
    private void exitSetupDialog(boolean okPressed) {
        boolean settingsOk = true;
        String port = null;
        if(okPressed) {
            currentIsPortManual = cbPortManual.isSelected();
            if(cbPortManual.isSelected()) {
                port = tfPortManual.getText();
            } else {
                port = portCB.getSelectionModel().getSelectedItem();
            }
            
            Integer altitude = 0;
            try {
                altitude = Integer.parseInt(altitudeTF.getText());
            } catch (NumberFormatException e) {
                showErrorDialog("key.error.system.setup.header", "key.error.altitude.not.number");
                return;
            }
            
            // With no interval selected (a negative stored rate) the stored rate is kept.
            Integer selectedInterval = probeIntervalCB.getSelectionModel().getSelectedItem();
            int pollInterval = (selectedInterval != null) ? selectedInterval : currentPollInterval;
            
            int convTime = 0;
            try {
                convTime = Integer.parseInt(convTF.getText());
            } catch (NumberFormatException e) {
                showErrorDialog("key.error.system.setup.header", "key.error.conv.time.not.number");
                return;
            }
            
            // A task is scheduled only when something changed. For example, a poll interval
            // changed from 1000 to 2000 with the conversion time still at 750 schedules one
            // ChangePollParametersTask with both values.
            if(pollInterval != currentPollInterval || convTime != currentConvTime) {
                Task task = new ChangePollParametersTask(pollInterval, convTime);
                TaskTimer.instance().scheduleTask(task);
                currentPollInterval = pollInterval;
                currentConvTime = convTime;
            }
            
            // Chart timeline time interval
            currentChartInterval = cbChartLenght.getSelectionModel().getSelectedItem();
            // The chart controllers get seconds, and both charts receive the same length.
            if(currentChartInterval != TempChartController.getChartInterval()) {
                TempChartController.setChartInterval(currentChartInterval * 60);
                PressureChartController.setChartInterval(currentChartInterval * 60);
            }
            
            // Configure Pressure sensor altitude
            PressureMeterDisplayController controller = TempMeterArduino.getApplicationController().getPressureController();
            // A new altitude reaches the probe only when it differs and a pressure controller
            // exists. currentAltitude is updated either way, so the value is still saved.
            if(!altitude.equals(currentAltitude) && controller != null) {
                PressureProbeProxy proxy = controller.getProxy();
                TaskTimer.instance().scheduleTask(new SetPressureParamsTask(proxy, altitude));
            }
            currentAltitude = altitude;
        }

        // Both OK and Cancel reach this block. On Cancel the port stays null, so no port check is
        // requested, and nothing is saved.
        if(settingsOk) {
            // Must run before saveSettings, because verifyPortSettings writes a changed port into
            // currentPort, which saveSettings stores.
            boolean portCheckRequired = verifyPortSettings(port);
            if(okPressed) saveSettings();
            
            Task task = new SystemSetupUpdateTask(portCheckRequired, appStage);
            TaskTimer.instance().scheduleTask(task);
            
            // The dialog stage is found through the window that holds okBtn.
            Stage dialogStage = (Stage)okBtn.getScene().getWindow();
            dialogStage.close();
        }
    }
    
    /**
     * Persists the current* fields, plus the log directory and colours read straight from the
     * controls. updateColors then applies the new colours to the temperature display.
     */
    private void saveSettings() {
        Settings.setPropertyBoolean(Constants.PORT_SELECT_KEY, currentIsPortManual);
        Settings.setProperty(Constants.PORT_NAME_KEY, currentPort);
        Settings.setPropertyInt(Constants.PRESSURE_ALTITUDE_KEY, currentAltitude);
        Settings.setPropertyInt(Constants.POLL_INTERVAL_KEY, currentPollInterval);
        Settings.setPropertyInt(Constants.POLL_CONV_TIME_KEY, currentConvTime);
        Settings.setProperty(Constants.LOG_FILE_LOCATION_DIR, logLocationDir.getText());
        Settings.setPropertyInt(Constants.CHART_INTERVAL_MIN, currentChartInterval);
        
        /*** Saves colors for Temperature Display ***/
        Settings.setProperty(Constants.TEMP_COLOR_RISE, cpTempRise.getValue().toString());
        Settings.setProperty(Constants.TEMP_COLOR_FALL, cpTempFall.getValue().toString());
        Settings.setProperty(Constants.TEMP_COLOR_UNCHANGED, cpTempUnchange.getValue().toString());
        
        TempMeterDisplayController.updateColors();
    }
    
    private void showErrorDialog(String header_key, String text_key) {
        // All three strings come from the resource bundle. okBtn is passed to DialogFactory so the
        // error dialog can relate to this window.
        String title = bundle.getString("key.error.dialog.title");
        String header = bundle.getString(header_key);
        String error = bundle.getString(text_key);
        
        DialogFactory.showErrorDialog(okBtn, title, header, error);
    }
    
    /**
     * Check if port field have changed
     * @param port - new port
     * @return true - if port changed
     */
    private boolean verifyPortSettings(String port)
    {
        // When the port changes, it is also copied into currentPort. For example, stored "COM3"
        // and chosen "COM4" stores "COM4" and returns true, which makes SystemSetupUpdateTask
        // check the port.
        if(port != null && currentPort.equals(port)) return false; // port not changed
        if(port == null) return false; // not chosen
        
        currentPort = port;
        return true;
    }
    
    
    /**
     * Both button handlers funnel into exitSetupDialog and differ only in the okPressed flag.
     */
    public void onOkBtnAction(ActionEvent ev) {
        exitSetupDialog(true);
    }
    
    public void onCancelBtnAction(ActionEvent ev) {
        exitSetupDialog(false);
    }
}
