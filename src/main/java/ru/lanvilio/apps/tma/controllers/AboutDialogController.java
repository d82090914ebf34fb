/*
 * Builds and shows a modal, non-resizable About window from an FXML layout and fills in its
 * version label. The static launchDialog loads the layout with the caller's resource bundle, and
 * FXMLLoader creates an instance of this controller from it. initialize then writes the
 * application version into the label, and onCloseAction closes whichever window holds the close
 * button.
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
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ru.lanvilio.apps.tma.TempMeterArduino;

public class AboutDialogController implements Initializable {

    private static final String ABOUT_DIALOG_FXML = "/ru/lanvilio/apps/tma/AboutDialog.fxml";
    
    @FXML
    private Label lbVersion;
    
    @FXML
    private Button btnClose;
    
    
	public static void launchDialog(final ResourceBundle bundle) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader();
			fxmlLoader.setResources(bundle);
			fxmlLoader.setLocation(AboutDialogController.class.getResource(ABOUT_DIALOG_FXML));
			final Pane dialogPane = fxmlLoader.load();
			final Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.setResizable(false);
			 
			Scene scene = new Scene(dialogPane);
			dialog.setScene(scene);
            // The bundle must contain this key; getString throws MissingResourceException
            // otherwise, and the IOException catch below does not handle that.
            dialog.setTitle(bundle.getString("key.menu.Help.About"));
            dialog.getIcons().add(new Image(AboutDialogController.class.getResource(TempMeterArduino.APPLICATION_ICON_32).toString()));
            
            //Show dialog by requesting actual top parent geometry. Otherwise dialog is not centered properly.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					Stage primaryStage = TempMeterArduino.getPrimaryStage();
					// Centers the dialog over the main window: with the main window at x=100 and
					// width 800 and a dialog width of 300, x = 100 + 400 - 150 = 350.
					double x = primaryStage.getX() + (primaryStage.getWidth()/2) - (dialog.getWidth()/2);
					double y = primaryStage.getY() + (primaryStage.getHeight()/2) - (dialog.getHeight()/2);
					
					dialog.setX(x);
					dialog.setY(y);
				}
			});

			dialog.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
	@Override
	public void initialize(URL url, ResourceBundle resources) {
		lbVersion.setText(TempMeterArduino.APP_VERSION);
	}
	

	@FXML
    public void onCloseAction(ActionEvent ev) {
        // The window is reached through the button's scene, so the controller keeps no stage
        // reference.
        Stage dialogStage = (Stage)btnClose.getScene().getWindow();
        dialogStage.close();
    }
	
	
}
