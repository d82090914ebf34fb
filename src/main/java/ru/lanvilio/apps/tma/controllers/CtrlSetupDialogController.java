/*
 * Shows a modal dialog for configuring temperature-driven control of an output pin for one probe.
 * Values are loaded from Settings under keys built from the probe address and, on OK, validated
 * and written back. launchDialog loads the FXML and then has to call initDialogControlls, because
 * getKey and every handler read probeProxy. Checkbox listeners chain through checkDeltaOnFields,
 * checkOffCtrls, checkDeltaOffFields and checkPressureOff so dependent widgets are enabled only
 * when their parent options are ticked. disableAllControlls overrides all of them while the master
 * control box is cleared.
 */
package ru.lanvilio.apps.tma.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.DialogFactory;
import ru.lanvilio.apps.tma.utility.Settings;

public class CtrlSetupDialogController implements Initializable {

    /**
     * Classpath resource path, resolved through the class so it is absolute from the classpath
     * root rather than relative to this package.
     */
    private static final String PROBE_CTRL_DIALOG_FXML = "/ru/lanvilio/apps/tma/GenericCtrlSetupDialog.fxml";

    @FXML
    private Text tfProbe;

    @FXML
    private ChoiceBox<Integer> cbPin;

    @FXML
    private ChoiceBox<String> cbPinLevel;

    @FXML
    private TextField tfTempOn;

    @FXML
    private CheckBox cbDelayOnEnable;

    @FXML
    private ChoiceBox<Integer> cbDelayOn;

    @FXML
    private CheckBox cbDeltaOnEnable;

    @FXML
    private TextField tfTempDeltaOn;

    @FXML
    private CheckBox cbPressureOnEnable;

    @FXML
    private ChoiceBox<Integer> cbPressurePeriodOn;

    @FXML
    private CheckBox cbAlarmOnEnable;

    @FXML
    private CheckBox cbCtrlOffEnable;

    @FXML
    private TextField tfTempOff;

    @FXML
    private CheckBox cbDelayOffEnable;

    @FXML
    private ChoiceBox<Integer> cbDelayOff;

    @FXML
    private CheckBox cbDeltaOffEnable;

    @FXML
    private TextField tfTempDeltaOff;

    @FXML
    private CheckBox cbPressureOffEnable;

    @FXML
    private ChoiceBox<Integer> cbPressurePeriodOff;

    @FXML
    private CheckBox cbAlarmOffEnable;

    @FXML
    private CheckBox cbCtrlEnable;

    @FXML
    private Button btnOk;

    @FXML
    private Button btnCancel;

    private TemperatureProbeProxy probeProxy;

    /**
     * These choice lists are static, so every dialog instance shares the same ObservableList
     * objects as ChoiceBox items; they are filled once in the static block and never changed
     * afterwards.
     */
    private static final ObservableList<Integer> AVAILABLE_PINS = FXCollections.observableArrayList();

    private static final ObservableList<String> PIN_LEVELS = FXCollections.observableArrayList();

    private static final ObservableList<Integer> DELAYS_ON = FXCollections.observableArrayList();

    private static final ObservableList<Integer> DELAYS_OFF = FXCollections.observableArrayList();

    private static final ObservableList<Integer> PRESS_PERIODS = FXCollections.observableArrayList();

    static {
        // Offers the nine pins 5 through 13 inclusive; index 0 (pin 5) is the fallback selection
        // when no pin is stored.
        for (int pin = 5; pin <= 13; ++pin) {
            AVAILABLE_PINS.add(pin);
        }

        // Levels are stored and selected by enum name, so a saved level string must match HIGH or
        // LOW exactly to be reselected.
        PIN_LEVELS.addAll(new String[] { Constants.LEVEL.HIGH.name(), Constants.LEVEL.LOW.name() });

        for (int delay : new int[] { 3, 5, 7, 10, 20, 40, 60 }) {
            DELAYS_ON.add(delay);
        }

        for (int delay : new int[] { 5, 10, 20, 30, 60, 90 }) {
            DELAYS_OFF.add(delay);
        }

        // Both the on and off pressure-period boxes use this one list, and its first entry is the
        // default period when none is stored.
        for (int period : new int[] { 21, 34, 55, 89, 144, 233 }) {
            PRESS_PERIODS.add(period);
        }
    }

    /**
     * These fields hold the values read from Settings in setUpDialog; saveSettings reads the
     * widgets directly, not these fields.
     */
    private int currPin = 0;
    private String currPinLevel = "";
    private Double currTempOn;
    private boolean currUseDelayOn = false;
    private Integer currDelayOn;
    private boolean currUseDeltaOn = false;
    private Double currDeltaOn;
    private boolean currUsePressureOn = false;
    private Integer currPressurePeriodOn = 0;
    private boolean currUseAlarmOn = false;
    private boolean currUseOffCtrl = false;
    private Double currTempOff;
    private boolean currUseDelayOff = false;
    private Integer currDelayOff;
    private boolean currUseDeltaOff = false;
    private Double currDeltaOff;
    private boolean currUsePressureOff = false;
    private Integer currPressurePeriodOff = 0;
    private boolean currUseAlarmOff = false;
    private boolean currCtrlEnabled = false;

    /**
     * Loads the FXML with the given bundle, builds a non-resizable application-modal stage, binds
     * the controller to the probe and shows it; on an IOException the trace is printed and no
     * dialog appears.
     */
    public static void launchDialog(final ResourceBundle bundle, final TemperatureProbeProxy proxy) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setResources(bundle);
            fxmlLoader.setLocation(CtrlSetupDialogController.class.getResource(PROBE_CTRL_DIALOG_FXML));
            final Pane dialogPane = fxmlLoader.load();
            final Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.setResizable(false);
            final Scene scene = new Scene(dialogPane);
            dialog.setScene(scene);
            dialog.setTitle(bundle.getString("key.ctrl.config.title"));
            dialog.getIcons().add(
                    new Image(CtrlSetupDialogController.class
                            .getResource(TempMeterArduino.APPLICATION_ICON_32).toString()));

            // центрируем диалог относительно главного окна после его отображения
            Platform.runLater(new Runnable() {
                // Runs after show() because runLater queues it until the current FX event
                // finishes, so the dialog already has its real width and height here; e.g. a
                // 800-wide main window at x=100 and a 300-wide dialog gives x = 100 + 400 - 150 =
                // 350.
                public void run() {
                    Stage primaryStage = TempMeterArduino.getPrimaryStage();
                    double x = primaryStage.getX() + primaryStage.getWidth() / 2d - dialog.getWidth() / 2d;
                    double y = primaryStage.getY() + primaryStage.getHeight() / 2d - dialog.getHeight() / 2d;
                    dialog.setX(x);
                    dialog.setY(y);
                }
            });

            // The controller instance is created by the FXMLLoader, so it is only available after
            // load() and has to be initialised here before show().
            CtrlSetupDialogController ctrl = fxmlLoader.getController();
            ctrl.initDialogControlls(proxy);
            dialog.show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty because the widgets cannot be filled until the probe proxy is known; that work
     * happens in initDialogControlls.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Has to be called once, right after loading, before any user interaction, since getKey
     * dereferences probeProxy.
     */
    public void initDialogControlls(final TemperatureProbeProxy probeProxy) {
        this.probeProxy = probeProxy;
        setUpDialog();
    }

    @FXML
    public void onOkBtnAction(ActionEvent event) {
        exitDialog(true);
    }

    @FXML
    public void onCancelBtnAction(ActionEvent event) {
        exitDialog(false);
    }

    /**
     * On OK, an invalid form shows an error and leaves the dialog open; a valid one is saved and
     * the dialog closes. Cancel closes without writing anything.
     */
    private void exitDialog(boolean okPressed) {
        if (okPressed) {
            if (!validate()) {
                DialogFactory.showErrorDialog(
                        tfProbe.getParent()
                        , "key.error.dialog.title"
                        , "key.error.control.setup.header"
                        , "key.error.control.setup.validation.text");
                return;
            }
            saveSettings();

            // A controller is registered only if none exists for this probe's key, so an already
            // running controller is kept and picks up the new values only through whatever reads
            // Settings.
            String controllerKey = ApplicationController.constructControllerKey(probeProxy.getAddress());
            if (!ControllerRegistry.instance().controllerExists(controllerKey)) {
                ControllerRegistry.instance().registerController(controllerKey,
                        new CtrlProbeController(probeProxy.getAddress()));
            }
        }

        // Any injected node would do to reach the window; btnOk is used to find the stage to
        // close.
        Stage dialogStage = (Stage) btnOk.getScene().getWindow();
        dialogStage.close();
    }

    private void setUpDialog() {
        tfProbe.setText(probeProxy.getController().getName());

        // пин управления
        cbPin.setItems(AVAILABLE_PINS);
        // A stored pin of 0 or less means none is saved, so the first list entry (pin 5) is
        // selected instead.
        currPin = Settings.getPropertyInt(getKey(Constants.CTRL_PIN), 0);
        if (currPin > 0) {
            // Boxing the pin selects by item value; passing the bare int would choose the index
            // overload and pick the wrong entry.
            cbPin.getSelectionModel().select(new Integer(currPin));
        } else {
            cbPin.getSelectionModel().select(0);
        }

        // уровень сигнала
        cbPinLevel.setItems(PIN_LEVELS);
        // getProperty can return null for a missing key, in which case the first level (HIGH) is
        // selected.
        currPinLevel = Settings.getProperty(getKey(Constants.CTRL_PIN_LEVEL));
        if (currPinLevel != null) {
            cbPinLevel.getSelectionModel().select(currPinLevel);
        } else {
            cbPinLevel.getSelectionModel().select(0);
        }

        currTempOn = Settings.getPropertyDouble(getKey(Constants.CTRL_TEMP_ON), 0d);
        tfTempOn.setText(Double.toString(currTempOn));

        currUseDelayOn = Settings.getPropertyBoolean(getKey(Constants.CTRL_USE_DELAY_ON), false);
        // The listener is attached before setSelected so a stored true fires it; a stored false
        // causes no change event, and the field states are then set later by disableAllControlls.
        cbDelayOnEnable.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkDeltaOnFields();
            }
        });
        cbDelayOnEnable.setSelected(currUseDelayOn);

        cbDelayOn.setItems(DELAYS_ON);
        currDelayOn = Settings.getPropertyInt(getKey(Constants.CTRL_DELAY_ON), 0);
        if (currDelayOn > 0) {
            // currDelayOn is re-boxed so the item-based select is used; 0 means nothing is stored
            // and falls back to the first delay (3).
            cbDelayOn.getSelectionModel().select(new Integer(currDelayOn));
        } else {
            cbDelayOn.getSelectionModel().select(0);
        }

        currUseDeltaOn = Settings.getPropertyBoolean(getKey(Constants.CTRL_USE_DELTA_ON), false);
        cbDeltaOnEnable.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                tfTempDeltaOn.setDisable(!newValue);
            }
        });
        cbDeltaOnEnable.setSelected(currUseDeltaOn);

        currDeltaOn = Settings.getPropertyDouble(getKey(Constants.CTRL_DELTA_ON), 0d);
        tfTempDeltaOn.setText(Double.toString(currDeltaOn));

        currUsePressureOn = Settings.getPropertyBoolean(getKey(Constants.CTRL_USE_PRESSURE_ON), false);
        // Unlike the delay and delta boxes, the selection is set before the listener exists, so
        // the period box state is set explicitly a few lines below.
        cbPressureOnEnable.setSelected(currUsePressureOn);
        cbPressureOnEnable.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                cbPressurePeriodOn.setDisable(!newValue);
            }
        });

        currPressurePeriodOn = Settings.getPropertyInt(getKey(Constants.CTRL_PRESSURE_PERIOD_ON),
                PRESS_PERIODS.get(0));
        cbPressurePeriodOn.setItems(PRESS_PERIODS);
        // currPressurePeriodOn is an Integer, so this selects by value (e.g. 55), not by index.
        cbPressurePeriodOn.getSelectionModel().select(currPressurePeriodOn);
        // Needed because setSelected ran before the listener was attached and therefore triggered
        // nothing.
        cbPressurePeriodOn.setDisable(!cbPressureOnEnable.isSelected());

        currUseAlarmOn = Settings.getPropertyBoolean(getKey(Constants.CTRL_USE_ALARM_ON), false);
        cbAlarmOnEnable.setSelected(currUseAlarmOn);

        currUseOffCtrl = Settings.getPropertyBoolean(getKey(Constants.CTRL_USE_CTRL_OFF), false);
        cbCtrlOffEnable.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkOffCtrls();
            }
        });
        // Fires checkOffCtrls only when the stored value is true; the explicit checkOffCtrls call
        // after the off-side setup covers the false case.
        cbCtrlOffEnable.setSelected(currUseOffCtrl);

        currTempOff = Settings.getPropertyDouble(getKey(Constants.CTRL_TEMP_OFF), 0d);
        tfTempOff.setText(Double.toString(currTempOff));

        currUseDelayOff = Settings.getPropertyBoolean(getKey(Constants.CTRL_USE_DELAY_OFF), false);
        cbDelayOffEnable.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkDeltaOffFields();
            }
        });
        cbDelayOffEnable.setSelected(currUseDelayOff);

        cbDelayOff.setItems(DELAYS_OFF);
        currDelayOff = Settings.getPropertyInt(getKey(Constants.CTRL_DELAY_OFF), 0);
        if (currDelayOff > 0) {
            cbDelayOff.getSelectionModel().select(new Integer(currDelayOff));
        } else {
            cbDelayOff.getSelectionModel().select(0);
        }

        currUseDeltaOff = Settings.getPropertyBoolean(getKey(Constants.CTRL_USE_DELTA_OFF), false);
        cbDeltaOffEnable.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                tfTempDeltaOff.setDisable(!newValue);
            }
        });
        cbDeltaOffEnable.setSelected(currUseDeltaOff);

        currDeltaOff = Settings.getPropertyDouble(getKey(Constants.CTRL_DELTA_OFF), 0d);
        tfTempDeltaOff.setText(Double.toString(currDeltaOff));

        currUsePressureOff = Settings.getPropertyBoolean(getKey(Constants.CTRL_USE_PRESSURE_OFF), false);
        cbPressureOffEnable.setSelected(currUsePressureOff);
        cbPressureOffEnable.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                cbPressurePeriodOff.setDisable(!newValue);
            }
        });

        currPressurePeriodOff = Settings.getPropertyInt(getKey(Constants.CTRL_PRESSURE_PERIOD_OFF),
                PRESS_PERIODS.get(0));
        cbPressurePeriodOff.setItems(PRESS_PERIODS);
        // The off period's enabled state is left to checkPressureOff, which runs through the
        // checkOffCtrls call that follows.
        cbPressurePeriodOff.getSelectionModel().select(currPressurePeriodOff);

        currUseAlarmOff = Settings.getPropertyBoolean(getKey(Constants.CTRL_USE_ALARM_OFF), false);
        cbAlarmOffEnable.setSelected(currUseAlarmOff);

        // Runs after every off-side widget has its value, so the dependency rules see the final
        // checkbox states.
        checkOffCtrls();

        currCtrlEnabled = Settings.getPropertyBoolean(getKey(Constants.CTRL_ENABLED), false);
        cbCtrlEnable.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                disableAllControlls(!newValue);
            }
        });
        // Attached before setSelected so a stored true re-enables everything via the listener.
        cbCtrlEnable.setSelected(currCtrlEnabled);

        // Applied explicitly because a stored false causes no change event, and both enabled and
        // disabled states must pass through the dependency checks.
        disableAllControlls(!cbCtrlEnable.isSelected());
    }

    /**
     * Any field that cannot be parsed makes the form invalid. The on temperature is always parsed,
     * even when control itself is cleared, and off values are checked only when off control is
     * ticked.
     */
    private boolean validate() {
        try {
            double tempOn = Double.parseDouble(tfTempOn.getText());
            // The on delta is checked only if both delay and delta are ticked; it must be
            // positive, e.g. on 30 with delta 2 passes (32 > 30) while delta 0 fails.
            if (cbDelayOnEnable.isSelected() && cbDeltaOnEnable.isSelected()) {
                double tempDeltaOn = Double.parseDouble(tfTempDeltaOn.getText());
                if ((tempOn + tempDeltaOn) <= tempOn) {
                    return false;
                }
            }
            if (!cbCtrlOffEnable.isSelected()) {
                return true;
            }
            double tempOff = Double.parseDouble(tfTempOff.getText());
            // The off temperature must not exceed the on temperature: on 30 with off 25 passes,
            // and off 35 fails.
            if (tempOn < tempOff) {
                return false;
            }
            if (cbDelayOffEnable.isSelected() && cbDeltaOffEnable.isSelected()) {
                double tempDeltaOff = Double.parseDouble(tfTempDeltaOff.getText());
                // Likewise, the off delta must be positive: off 25 with delta 3 gives 22, which is
                // below 25 and passes.
                if ((tempOff - tempDeltaOff) >= tempOff) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Values are parsed again from the text fields; this only succeeds because validate already
     * parsed them. When control is cleared, only the enabled flag is written and the other stored
     * values stay as they were.
     */
    private void saveSettings() {
        Settings.setPropertyBoolean(getKey(Constants.CTRL_ENABLED), cbCtrlEnable.isSelected());
        if (cbCtrlEnable.isSelected()) {
            Settings.setPropertyInt(getKey(Constants.CTRL_PIN), cbPin.getSelectionModel().getSelectedItem());
            Settings.setProperty(getKey(Constants.CTRL_PIN_LEVEL), cbPinLevel.getSelectionModel().getSelectedItem());
            Settings.setPropertyDouble(getKey(Constants.CTRL_TEMP_ON), Double.parseDouble(tfTempOn.getText()));

            Settings.setPropertyBoolean(getKey(Constants.CTRL_USE_DELAY_ON), cbDelayOnEnable.isSelected());
            // The delay value and both delta keys are written only when delay is ticked, so an
            // earlier stored delta flag and value remain untouched when delay is cleared.
            if (cbDelayOnEnable.isSelected()) {
                Settings.setPropertyInt(getKey(Constants.CTRL_DELAY_ON),
                        cbDelayOn.getSelectionModel().getSelectedItem());

                Settings.setPropertyBoolean(getKey(Constants.CTRL_USE_DELTA_ON), cbDeltaOnEnable.isSelected());
                if (cbDeltaOnEnable.isSelected()) {
                    Settings.setPropertyDouble(getKey(Constants.CTRL_DELTA_ON),
                            Double.parseDouble(tfTempDeltaOn.getText()));
                }
            }

            Settings.setPropertyBoolean(getKey(Constants.CTRL_USE_PRESSURE_ON), cbPressureOnEnable.isSelected());
            if (cbPressureOnEnable.isSelected()) {
                Settings.setPropertyInt(getKey(Constants.CTRL_PRESSURE_PERIOD_ON),
                        cbPressurePeriodOn.getSelectionModel().getSelectedItem());
            }

            Settings.setPropertyBoolean(getKey(Constants.CTRL_USE_ALARM_ON), cbAlarmOnEnable.isSelected());

            Settings.setPropertyBoolean(getKey(Constants.CTRL_USE_CTRL_OFF), cbCtrlOffEnable.isSelected());
            // Ends the save here when off control is cleared, leaving every previously stored
            // off-side key as it was.
            if (!cbCtrlOffEnable.isSelected()) {
                return;
            }

            Settings.setPropertyDouble(getKey(Constants.CTRL_TEMP_OFF), Double.parseDouble(tfTempOff.getText()));

            Settings.setPropertyBoolean(getKey(Constants.CTRL_USE_DELAY_OFF), cbDelayOffEnable.isSelected());
            if (cbDelayOffEnable.isSelected()) {
                Settings.setPropertyInt(getKey(Constants.CTRL_DELAY_OFF),
                        cbDelayOff.getSelectionModel().getSelectedItem());

                Settings.setPropertyBoolean(getKey(Constants.CTRL_USE_DELTA_OFF), cbDeltaOffEnable.isSelected());
                if (cbDeltaOffEnable.isSelected()) {
                    Settings.setPropertyDouble(getKey(Constants.CTRL_DELTA_OFF),
                            Double.parseDouble(tfTempDeltaOff.getText()));
                }
            }

            Settings.setPropertyBoolean(getKey(Constants.CTRL_USE_PRESSURE_OFF), cbPressureOffEnable.isSelected());
            if (cbPressureOffEnable.isSelected()) {
                Settings.setPropertyInt(getKey(Constants.CTRL_PRESSURE_PERIOD_OFF),
                        cbPressurePeriodOff.getSelectionModel().getSelectedItem());
            }

            Settings.setPropertyBoolean(getKey(Constants.CTRL_USE_ALARM_OFF), cbAlarmOffEnable.isSelected());
        }
    }

    /**
     * Substitutes the probe address into the key pattern, so each probe keeps its own independent
     * set of settings.
     */
    private String getKey(String unformattedKey) {
        return String.format(unformattedKey, probeProxy.getAddress());
    }

    /**
     * Delay value and the delta checkbox depend on the delay box, and the delta field also needs
     * the delta box. The on pressure period is resynced here too, because disableAllControlls
     * re-enables it regardless of its checkbox.
     */
    private void checkDeltaOnFields() {
        boolean disable = !cbDelayOnEnable.isSelected();
        cbDelayOn.setDisable(disable);
        cbDeltaOnEnable.setDisable(disable);
        tfTempDeltaOn.setDisable(disable || !cbDeltaOnEnable.isSelected());

        boolean enable = cbPressureOnEnable.isSelected();
        cbPressurePeriodOn.setDisable(!enable);
    }

    /**
     * Same dependency rule as the on side, applied to the off-side delay and delta widgets.
     */
    private void checkDeltaOffFields() {
        boolean disable = !cbDelayOffEnable.isSelected();
        cbDelayOff.setDisable(disable);
        cbDeltaOffEnable.setDisable(disable);
        tfTempDeltaOff.setDisable(disable || !cbDeltaOffEnable.isSelected());
    }

    private void checkPressureOff() {
        // The off-side period is enabled only when control, off control and pressure off are all
        // ticked.
        boolean enable = cbCtrlEnable.isSelected() && cbPressureOffEnable.isSelected() && cbCtrlOffEnable.isSelected();
        cbPressurePeriodOff.setDisable(!enable);
    }

    /**
     * First disables or enables the whole off side uniformly, then narrows it. The pressure period
     * is always rechecked, and the delay/delta rules are applied only when the off side is
     * enabled, since a disabled side already has everything off.
     */
    private void checkOffCtrls() {
        boolean disable = !cbCtrlOffEnable.isSelected();
        tfTempOff.setDisable(disable);
        cbDelayOffEnable.setDisable(disable);
        cbDelayOff.setDisable(disable);
        cbDeltaOffEnable.setDisable(disable);
        tfTempDeltaOff.setDisable(disable);
        cbPressureOffEnable.setDisable(disable);
        cbAlarmOffEnable.setDisable(disable);
        checkPressureOff();
        if (!disable) {
            checkDeltaOffFields();
        }
    }

    /**
     * Walks only the direct children of the probe label's parent pane and touches labels, text
     * fields, checkboxes and choice boxes. Buttons and the Text probe name are left alone, and the
     * master checkbox is skipped so it can always re-enable the form.
     */
    private void disableAllControlls(boolean disable) {
        Pane pane = (Pane) tfProbe.getParent();
        for (Node node : pane.getChildren()) {
            if (node instanceof Label || node instanceof TextField || node instanceof CheckBox || node instanceof ChoiceBox) {
                if (node != cbCtrlEnable) {
                    node.setDisable(disable);
                }
            }
        }

        // A blanket enable would switch on widgets whose parent option is cleared, so the
        // dependency rules are reapplied afterwards.
        if (!disable) {
            checkDeltaOnFields();
            checkOffCtrls();
        }
        // Runs in both directions because, when disabling, the pressure period still has to end up
        // consistent with its three controlling checkboxes.
        checkPressureOff();
    }
}
