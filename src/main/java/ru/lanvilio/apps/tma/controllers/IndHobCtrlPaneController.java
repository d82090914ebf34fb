/*
 * Runs a window with three buttons that each send one impulse to a device pin read from settings,
 * plus a setup button and an exit button. A click builds an ImpulseControlHandler with this
 * controller as its receiver and asks DeviceAdapter for the current Operations. If the send is
 * accepted, the click disables the three impulse buttons. The device's answer arrives through
 * report, which re-enables them on the FX thread. setUpControls is the only code that enables
 * buttons; it runs at load, after each answer, and after the setup dialog saves new pins.
 */
package ru.lanvilio.apps.tma.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.ImpulseControlHandler;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

public class IndHobCtrlPaneController implements Initializable, ReportReceiver {
	
	private final static String DIALOG_FXML = "/ru/lanvilio/apps/tma/IndHobCtrlPanel.fxml";
	
	@FXML
	private Button btnPlus;
	@FXML
	private Button btnMinus;
	@FXML
	private Button btnSwitch;
	@FXML
	private Button btnExit;
	@FXML
	private Button btnSetup;

	private ResourceBundle bundle;

	/**
	 * Builds the window from FXML with the given bundle, so the FXML's keys and the title key
	 * resolve against it. The loader creates this controller and runs initialize before the stage
	 * exists. A load failure is printed and no window opens.
	 */
	public static void launchDialog(ResourceBundle bundle) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setResources(bundle);

            fxmlLoader.setLocation(AboutDialogController.class.getResource(DIALOG_FXML));
            Pane dialogPane = fxmlLoader.load();
            Stage dialog = new Stage();
            dialog.initOwner(TempMeterArduino.getPrimaryStage());
            dialog.setResizable(false); 

            Scene scene = new Scene(dialogPane);
            dialog.setScene(scene);
            dialog.setTitle(bundle.getString("key.ctrl.hob.title"));
            dialog.show();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Kept for the setup dialog, which needs the same bundle for its own FXML and title.
		bundle = resources;
		setUpControls();
	}
	
	@FXML
	public void onSetupAction(ActionEvent event) {
		// Passes this controller so the setup dialog can use its stage as owner and call
		// setUpControls after saving pins.
		IndHobSetupController.launchDialog(bundle, this);
	}

	@FXML
	public void onExitButtonAction(ActionEvent event) {
		Stage dialogStage = (Stage) btnExit.getScene().getWindow();
		dialogStage.close();
	}
	
	@FXML
	public void onPlusButtonAction(ActionEvent event) {
		ImpulseControlHandler handler = new ImpulseControlHandler(this);
		Operations oper = DeviceAdapter.getOperations();
		// With no device connection, or an invalid one, the click does nothing and the buttons
		// stay enabled.
		if (oper != null && oper.isValid()) {
            // An unset pin defaults to 0, but setUpControls keeps such a button disabled. The pins
            // offered by setup, 7 to 13, pass the byte cast unchanged.
            int pin = Settings.getPropertyInt(Constants.HOB_CTRL_PIN_PLUS, 0);
            // All three buttons are disabled so that only one impulse is in flight at a time. An
            // impulse that was not sent gets no answer, so then they stay as they are.
            if (!oper.impulseControl((byte)pin, handler)) {
                System.out.println("Error in sending impulse command!");
            } else {
                disableAll();
            }
        }
	}

	@FXML
	public void onMinusButtonAction(ActionEvent event) {
		ImpulseControlHandler handler = new ImpulseControlHandler(this);
		Operations oper = DeviceAdapter.getOperations();
		if (oper != null && oper.isValid()) {
            int pin = Settings.getPropertyInt(Constants.HOB_CTRL_PIN_MINUS, 0);
            if (!oper.impulseControl((byte)pin, handler)) {
                System.out.println("Error in sending impulse command!");
            } else {
                disableAll();
            }
        }
	}

	@FXML
	public void onSwitchButtonAction(ActionEvent event) {
		ImpulseControlHandler handler = new ImpulseControlHandler(this);
		Operations oper = DeviceAdapter.getOperations();
		if (oper != null && oper.isValid()) {
            int pin = Settings.getPropertyInt(Constants.HOB_CTRL_PIN_SWITCH, 0);
            if (!oper.impulseControl((byte)pin, handler)) {
                System.out.println("Error in sending impulse command!");
            } else {
                disableAll();
            }
        }
	}
	
	/**
	 * Used by the setup dialog as its owner window; this works only once the FXML is loaded and
	 * placed in a scene.
	 */
	public Stage getStage() {
		return (Stage) btnSetup.getScene().getWindow();
	}
	
	/**
	 * A stored pin of 0 means unassigned, so that button stays disabled; any other value enables
	 * it. The setup and exit buttons are not touched here.
	 */
	public void setUpControls() {
		int currPinPlus = Settings.getPropertyInt(Constants.HOB_CTRL_PIN_PLUS, 0);
        btnPlus.setDisable(currPinPlus == 0);
        int currPinMinus = Settings.getPropertyInt(Constants.HOB_CTRL_PIN_MINUS, 0);
        btnMinus.setDisable(currPinMinus == 0);
        int currPinSwitch = Settings.getPropertyInt(Constants.HOB_CTRL_PIN_SWITCH, 0);
        btnSwitch.setDisable(currPinSwitch == 0);
	}

	@Override
	public void report(CommandResponse handler) {
		// Only impulse responses re-enable the buttons. Going through setUpControls keeps buttons
		// with unassigned pins disabled.
		// The answer comes on the serial port's thread; queued on the FX thread, the buttons are
		// enabled only after the click's handler has disabled them.
		if (handler instanceof ImpulseControlHandler) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					enableAll();
				}
			});
		}
	}
	
	private void enableAll() {
		setUpControls();
    }
    /**
     * Exit and setup stay usable while an impulse is pending.
     */
    private void disableAll() {
        btnPlus.setDisable(true);
        btnMinus.setDisable(true);
        btnSwitch.setDisable(true);
    }
}
