/*
 * Lets the user pick 0 or one of pins 7 to 13 for each of the three hob buttons, and stores the
 * choices in Settings. launchDialog loads the FXML, which runs initialize to fill the three lists
 * and preselect the stored pins. It then hands the opening control panel to setOwner and shows the
 * window modal to that panel. On OK the three choices are written and the panel refreshes its
 * buttons; Cancel closes without saving.
 */
package ru.lanvilio.apps.tma.controllers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

public class IndHobSetupController implements Initializable {
	
	private final static String DIALOG_FXML = "/ru/lanvilio/apps/tma/IndHobSetupDialog.fxml";

	@FXML
	private ChoiceBox<Integer> cbPlusPin;
	@FXML
	private ChoiceBox<Integer> cbMinusPin;
	@FXML
	private ChoiceBox<Integer> cbSwitchPin;
	@FXML
	private Button btnOk;
	@FXML
	private Button btnCancel;
	
	/**
	 * Held weakly, so this dialog does not keep a closed panel reachable; onOkAction checks it for
	 * null.
	 */
	private WeakReference<IndHobCtrlPaneController> owner;
	private ObservableList<Integer> plusPins = FXCollections.observableArrayList();
	private ObservableList<Integer> minusPins = FXCollections.observableArrayList();
	private ObservableList<Integer> switchPins = FXCollections.observableArrayList();

	public static void launchDialog(ResourceBundle bundle, IndHobCtrlPaneController owner) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setResources(bundle);

            fxmlLoader.setLocation(AboutDialogController.class.getResource(DIALOG_FXML));
            Pane dialogPane = fxmlLoader.load();
            Stage dialog = new Stage();
            dialog.initOwner(owner.getStage());
            // Blocks input to the control panel's window while setup is open.
            dialog.initModality(Modality.WINDOW_MODAL); 
            dialog.setResizable(false); 

            Scene scene = new Scene(dialogPane);
            dialog.setScene(scene);
            dialog.setTitle(bundle.getString("key.ctrl.hob.title"));
            
            // The owner is set after load, so initialize runs without it; nothing there uses it.
            IndHobSetupController controller = fxmlLoader.getController();
            controller.setOwner(owner);
            
            dialog.show();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setUpLists();
		setUpControls();
	}
	
	@FXML
	public void onCancelAction(ActionEvent event) {
		Stage dialogStage = (Stage) btnCancel.getScene().getWindow();
		dialogStage.close();
	}

	@FXML
	public void onOkAction(ActionEvent event) {
		// Unboxes the selected Integer. For a stored 0 or a pin from the list, setUpControls has
		// already preselected an item in each box.
		int currPinPlus = cbPlusPin.getSelectionModel().getSelectedItem();
		int currPinMinus = cbMinusPin.getSelectionModel().getSelectedItem();
		int currPinSwitch = cbSwitchPin.getSelectionModel().getSelectedItem();
		Settings.setPropertyInt(Constants.HOB_CTRL_PIN_PLUS, currPinPlus);
		Settings.setPropertyInt(Constants.HOB_CTRL_PIN_MINUS, currPinMinus);
		Settings.setPropertyInt(Constants.HOB_CTRL_PIN_SWITCH, currPinSwitch);
		// The panel re-reads the settings just saved, so a button whose pin became 0 turns
		// disabled at once.
		if (owner.get() != null) {
			owner.get().setUpControls();
		}
		Stage dialogStage = (Stage) btnCancel.getScene().getWindow();
		dialogStage.close();
	}
	
	public void setOwner(IndHobCtrlPaneController o) {
		owner = new WeakReference<>(o);
	}
	
	private void setUpControls() {
		cbPlusPin.setItems(plusPins);
		int currPinPlus = Settings.getPropertyInt(Constants.HOB_CTRL_PIN_PLUS, 0);
		if (currPinPlus > 0) {
			// Boxing picks select(T), which finds the pin by value; a plain int would pick
			// select(int) and treat it as an index.
			cbPlusPin.getSelectionModel().select(new Integer(currPinPlus));
		} else {
			// With a stored 0 this selects index 0, which is the item 0, so plus shows unassigned.
			cbPlusPin.getSelectionModel().select(currPinPlus);
		}
		cbMinusPin.setItems(minusPins);
		int currPinMinus = Settings.getPropertyInt(Constants.HOB_CTRL_PIN_MINUS, 0);
		if (currPinMinus > 0) {
			cbMinusPin.getSelectionModel().select(new Integer(currPinMinus));
		} else {
			// Index fallback: a stored 0 selects index 1, which is pin 7, so minus is preset to 7
			// rather than 0.
			cbMinusPin.getSelectionModel().select(currPinMinus+1);
		}
		cbSwitchPin.setItems(switchPins);
		int currPinSwitch = Settings.getPropertyInt(Constants.HOB_CTRL_PIN_SWITCH, 0);
		if (currPinSwitch > 0) {
			cbSwitchPin.getSelectionModel().select(new Integer(currPinSwitch));
		} else {
			// Likewise index 2 is pin 8, so a stored 0 presets switch to 8.
			cbSwitchPin.getSelectionModel().select(currPinSwitch+2);
		}
	}
	
	/**
	 * Must run before setUpControls, whose index fallbacks depend on this order: 0 at index 0,
	 * then 7 through 13, giving eight items per list.
	 */
	private void setUpLists() {
		plusPins.add(0);
		minusPins.add(0);
		switchPins.add(0);
		for (int pin = 7; pin < 14; pin++) {
			plusPins.add(pin);
			minusPins.add(pin);
			switchPins.add(pin);
		}
	}
}
