/*
 * Shows a modal JavaFX dialog for editing one temperature probe's settings and stores them in
 * Settings under keys built from the probe's address. launchDialog loads the FXML; during loading,
 * initialize receives the bundle. It then must call initDialogControlls before showing, because
 * constructKey and setUpDialog both read probeProxy. Checkbox handlers enable or grey out
 * dependent controls. OK runs verify, pushes name and resolution changes to the probe, writes
 * every setting, and schedules a ProbeSetupUpdateTask; a failed check keeps the dialog open.
 */
package ru.lanvilio.apps.tma.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.tasks.ChangeProbeResolutionTask;
import ru.lanvilio.apps.tma.tasks.ProbeSetupUpdateTask;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.DialogFactory;
import ru.lanvilio.apps.tma.utility.Settings;

public class ProbeSetupDialogController implements Initializable {

	private static final String PROBE_SETUP_DIALOG_FXML = "/ru/lanvilio/apps/tma/ProbeSetupDialog.fxml";

	@FXML private CheckBox disableProbeCB;
	@FXML private Label lbProbeAddr;
	@FXML private Text txProbeAddr;
	@FXML private Label lbProbeName;
	@FXML private TextField tfProbeName;
	@FXML private Label lbProbeResolution;
	@FXML private ComboBox<Double> cbProbeResolution;
	@FXML private CheckBox cbUseOnGraph;
	@FXML private Label lbGraphColor;
	@FXML private ColorPicker cpGraphColor;
	@FXML private CheckBox cbLogProbe;
	@FXML private CheckBox cbSetAlarm;
	@FXML private Label lbAlarmValue;
	@FXML private TextField tfAlarmValue;
	@FXML private CheckBox cbTempCorrectTable;
	@FXML private TextField tfUserTempCorrection;
	@FXML private Button btnOk;
	@FXML private Button btnCancel;

	/**
	 * Set only by initDialogControlls; every settings key and the address label depend on it.
	 */
	private TemperatureProbeProxy probeProxy;

	/**
	 * Set by initialize during FXML loading; showErrorDialog reads its error texts from it.
	 */
	private ResourceBundle bundle;

	public static void launchDialog(ResourceBundle bundle, TemperatureProbeProxy probeProxy) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader();
			fxmlLoader.setResources(bundle);
			fxmlLoader.setLocation(ProbeSetupDialogController.class.getResource(PROBE_SETUP_DIALOG_FXML));
			Pane dialogPane = fxmlLoader.load();

			final Stage dialog = new Stage();
			dialog.initModality(Modality.APPLICATION_MODAL);
			dialog.setResizable(false);
			dialog.setAlwaysOnTop(true);

			Scene scene = new Scene(dialogPane);
			dialog.setScene(scene);

			ProbeSetupDialogController controller = fxmlLoader.getController();
			controller.initDialogControlls(probeProxy);

			// center the dialog over the primary stage once it has been laid out
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					Stage primaryStage = TempMeterArduino.getPrimaryStage();
					// With the primary stage at x=100 and width 800 and a dialog 400 wide, x is
					// 100 + 400 - 200 = 300. The same sum is done for y.
					double x = primaryStage.getX() + (primaryStage.getWidth() / 2d) - (dialog.getWidth() / 2d);
					double y = primaryStage.getY() + (primaryStage.getHeight() / 2d) - (dialog.getHeight() / 2d);
					dialog.setX(x);
					dialog.setY(y);
				}
			});
			// The runLater body runs after show has sized the dialog, so the dialog width and
			// height used above are real values.
			dialog.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.bundle = resources;
	}

	private void setUpDialog() {
		// Each setting falls back to a default when the probe has no stored value, so a new probe
		// opens with usable values.
		boolean isDisabled = Settings.getPropertyBoolean(constructKey(Constants.PROBE_DISABLED_KEY), false);
		String customName = Settings.getProperty(constructKey(Constants.PROBE_CUSTOM_NAME_KEY), null);
		double probeResolution = Settings.getPropertyDouble(constructKey(Constants.PROBE_RESOLUTION_KEY), 0.5d);
		boolean useOnChart = Settings.getPropertyBoolean(constructKey(Constants.PROBE_USE_ON_CHART_KEY), false);
		String chartColor = Settings.getProperty(constructKey(Constants.PROBE_CHART_COLOR_KEY), "0xccccccff");
		boolean logTemp = Settings.getPropertyBoolean(constructKey(Constants.PROBE_LOG_TEMP_KEY), false);
		boolean useAlarm = Settings.getPropertyBoolean(constructKey(Constants.PROBE_USE_ALARM_KEY), false);
		double alarmTemp = Settings.getPropertyDouble(constructKey(Constants.PROBE_ALARM_TEMP_KEY), -75d);
		boolean useTempTableCorr = Settings.getPropertyBoolean(constructKey(Constants.PROBE_USE_TEMP_CORR_KEY), false);
		double userTempCorrValue = Settings.getPropertyDouble(constructKey(Constants.PROBE_TEMP_USER_CORR_KEY), 0d);

		disableProbeCB.setSelected(isDisabled);

		txProbeAddr.setText(probeProxy.getAddress());
		tfProbeName.setText(customName != null ? customName : probeProxy.getAddress());

		setupResolutionCB(probeResolution);

		cbUseOnGraph.setSelected(useOnChart);
		cpGraphColor.setValue(Color.web(chartColor));

		cbLogProbe.setSelected(logTemp);

		cbSetAlarm.setSelected(useAlarm);
		// -75 is the default and acts as "no alarm set": a stored -75 or lower shows an empty
		// field, while a stored 30.0 shows "30.0".
		tfAlarmValue.setText(alarmTemp > -75d ? Double.toString(alarmTemp) : "");

		cbTempCorrectTable.setSelected(useTempTableCorr);

		tfUserTempCorrection.setText(Double.toString(userTempCorrValue));
		// The pattern accepts partial input such as "", "-", "." or "+1.5", so typing is not
		// blocked midway. Input like "1.2.3" reverts to the previous text, or to "0.0" if that was
		// also invalid.
		tfUserTempCorrection.textProperty().addListener((obs, oldVal, newVal) -> {
			final String pattern = "[-+]?[0-9]*\\.?[0-9]*";
		    if(!newVal.matches(pattern)){
		    	tfUserTempCorrection.setText(oldVal.matches(pattern) ? oldVal : "0.0");
		    }
		});
	}

	private void setupResolutionCB(Double current) {
		List<Double> resolutions = probeProxy.getSupportedPrecisions();
		cbProbeResolution.getItems().addAll(resolutions);
		// The stored value is selected by equality against the probe's list; with a value not in
		// the list, select has no matching item to pick.
		cbProbeResolution.getSelectionModel().select(current);
	}

	public void initDialogControlls(TemperatureProbeProxy probeProxy) {
		this.probeProxy = probeProxy;
		setUpDialog();
		// The three handlers run once after the controls are filled, so the enabled state matches
		// the loaded checkboxes before the user clicks anything.
		onDisableProbeAction();
		onCbUseOnGraphAction();
		onCbSetAlarm();
	}

	@FXML public void onDisableProbeAction() {
		boolean disable = disableProbeCB.isSelected();
		// txProbeAddr is a Text node, so it is dimmed through opacity instead of setDisable.
		double opacity = disableProbeCB.isSelected() ? 0.5d : 1.0d;
		lbProbeAddr.setDisable(disable);
		txProbeAddr.setOpacity(opacity);
		lbProbeName.setDisable(disable);
		tfProbeName.setDisable(disable);
		lbProbeResolution.setDisable(disable);
		cbProbeResolution.setDisable(disable);
		cbUseOnGraph.setDisable(disable);
		cbLogProbe.setDisable(disable);
		cbSetAlarm.setDisable(disable);

		// The graph and alarm sub-controls also depend on the disable checkbox, so their handlers
		// are rerun to recompute their state.
		onCbUseOnGraphAction();
		onCbSetAlarm();
	}

	@FXML public void onCbUseOnGraphAction() {
		// Both conditions feed in, so the color picker stays greyed out whenever the probe is
		// disabled, even if "use on graph" is ticked.
		boolean disable = !cbUseOnGraph.isSelected() || disableProbeCB.isSelected();
		lbGraphColor.setDisable(disable);
		cpGraphColor.setDisable(disable);
	}

	@FXML public void onColorSelected() {
	}

	@FXML public void onCbLogProbeData() {
	}

	@FXML public void onCbSetAlarm() {
		boolean disable = !cbSetAlarm.isSelected() || disableProbeCB.isSelected();
		lbAlarmValue.setDisable(disable);
		tfAlarmValue.setDisable(disable);
	}

	@FXML public void onBtnOk() {
		exitDialog(true);
	}

	@FXML public void onBtnCancel() {
		exitDialog(false);
	}

	private void exitDialog(boolean okPressed) {
		boolean trueExit = true;
		if(okPressed) {
			if(verify()) {
				// Both checks compare the form against the values still stored, so they must run
				// before saveProperties overwrites them.
				checkProxyNameCahnged();
				checkPrecisionChanged();
				saveProperties();

				Task task = new ProbeSetupUpdateTask(probeProxy.getAddress());
				TaskTimer.instance().scheduleTask(task);
			} else {
				// A failed verify leaves trueExit false, so the dialog stays open for correction;
				// Cancel always closes it.
				trueExit = false;
			}
		}

		if(trueExit) {
			Stage dialogStage = (Stage) btnOk.getScene().getWindow();
			dialogStage.close();
		}
	}

	private void checkProxyNameCahnged() {
		// A missing stored name reads as "", so any non-empty name counts as changed.
		String currentName = Settings.getProperty(constructKey(Constants.PROBE_CUSTOM_NAME_KEY), "");
		String newName = tfProbeName.getText();
		if(!currentName.equals(newName)) {
			probeProxy.getController().setName(newName);
		}
	}

	private void checkPrecisionChanged() {
		// With no stored resolution the default 0.0 differs from any list entry; selecting 0.25
		// then schedules a ChangeProbeResolutionTask.
		double currentRes = Settings.getPropertyDouble(constructKey(Constants.PROBE_RESOLUTION_KEY), 0.0d);
		double newRes = cbProbeResolution.getSelectionModel().getSelectedItem();
		if(currentRes != newRes) {
			Task task = new ChangeProbeResolutionTask(probeProxy, newRes);
			TaskTimer.instance().scheduleTask(task);
			if(probeProxy.getController()!= null) {
				probeProxy.getController().setProbeResolutionInRequest();
			}
		}
	}

	private void saveProperties() {
		Settings.setPropertyBoolean(constructKey(Constants.PROBE_DISABLED_KEY), disableProbeCB.isSelected());

		Settings.setPropertyBoolean(constructKey(Constants.PROBE_USE_ON_CHART_KEY), cbUseOnGraph.isSelected());
		Settings.setPropertyDouble(constructKey(Constants.PROBE_RESOLUTION_KEY), cbProbeResolution.getSelectionModel().getSelectedItem());
		// The color is written only while "use on graph" is ticked; otherwise the earlier stored
		// color is kept. Color.toString yields the same "0x..." form that Color.web reads back in
		// setUpDialog.
		if(cbUseOnGraph.isSelected()) {
			Settings.setProperty(constructKey(Constants.PROBE_CHART_COLOR_KEY), cpGraphColor.getValue().toString());
		}

		Settings.setPropertyBoolean(constructKey(Constants.PROBE_LOG_TEMP_KEY), cbLogProbe.isSelected());

		Settings.setPropertyBoolean(constructKey(Constants.PROBE_USE_ALARM_KEY), cbSetAlarm.isSelected());
		if(cbSetAlarm.isSelected()) {
			// Safe to parse here because verify has already rejected an unparsable alarm value
			// whenever the alarm box is ticked.
			Settings.setPropertyDouble(constructKey(Constants.PROBE_ALARM_TEMP_KEY), Double.parseDouble(tfAlarmValue.getText()));
		}

		Settings.setPropertyBoolean(constructKey(Constants.PROBE_USE_TEMP_CORR_KEY), cbTempCorrectTable.isSelected());
		// Relies on verify having replaced unparsable text with "0.0".
		Settings.setPropertyDouble(constructKey(Constants.PROBE_TEMP_USER_CORR_KEY), Double.parseDouble(tfUserTempCorrection.getText()));
	}

	/**
	 * verify entered information correctness. if not correct - show dialog with
	 * text description
	 *
	 * @return correct or not
	 */
	private boolean verify() {
		// probe name length
		if (tfProbeName.getText().length() > 16) {
			// Names longer than 16 characters are refused before anything is saved or sent to the
			// probe.
			showErrorDialog("key.error.probeNameTooLong.header", "key.error.probeNameTooLong.text");
			return false;
		}

		// alarm value
		if (cbSetAlarm.isSelected()) {
			try {
				double setAlarm = Double.parseDouble(tfAlarmValue.getText());
				// The allowed range comes from the probe itself; a value just outside it, or text
				// that is not a number, gives the same error.
				if (setAlarm < probeProxy.getMinTemp() || setAlarm > probeProxy.getMaxTemp()) {
					showErrorDialog("key.error.alarmTempDoesNotCorrect.header",
							"key.error.alarmTempDoesNotCorrect.text");
					return false;
				}
			} catch (NumberFormatException e) {
				showErrorDialog("key.error.alarmTempDoesNotCorrect.header",
						"key.error.alarmTempDoesNotCorrect.text");
				return false;
			}
		}

		// user correction: an empty field, or a lone sign or dot that the field lets through, is no
		// correction
		try {
			Double.parseDouble(tfUserTempCorrection.getText());
		} catch (NumberFormatException e) {
			tfUserTempCorrection.setText("0.0");
		}

		return true;
	}

	private void showErrorDialog(String header_key, String text_key) {
		// All three strings are bundle keys, so a missing key makes getString throw rather than
		// show the dialog.
		String title = bundle.getString("key.error.dialog.title");
		String header = bundle.getString(header_key);
		String error = bundle.getString(text_key);
		DialogFactory.showErrorDialog(btnOk, title, header, error);
	}

	private String constructKey(String unformattedKey) {
		// The key template's format specifier is filled with the probe address, so each probe gets
		// its own set of settings.
		return String.format(unformattedKey, probeProxy.getAddress());
	}
}
