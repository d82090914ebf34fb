/*
 * Builds modal JavaFX alerts whose title, header and content each come from the application
 * resource bundle when the argument is a bundle key, or are shown verbatim otherwise. Both error
 * variants show the alert at once and block the caller until it is closed. The warning variant
 * posts the same work to the JavaFX application thread and returns straight away.
 */
package ru.lanvilio.apps.tma.utility;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * This utility class provides methods for creating various
 * application dialogs specifically made in style.
 */
public class DialogFactory {
	public static void showErrorDialog(Node parent, String titleKey, String headerKey, String errorKey) {
        ResourceBundle resources = ResourceUtil.getResources();
		final Alert alert = new Alert(Alert.AlertType.ERROR);

		// Callers may pass either a bundle key or ready text; a string that is not a key in the
		// bundle is displayed as given.
		if (resources.containsKey(titleKey))
			alert.setTitle(resources.getString(titleKey));
		else
			alert.setTitle(titleKey);

		if (resources.containsKey(headerKey))
			alert.setHeaderText(resources.getString(headerKey));
		else
			alert.setHeaderText(headerKey);

		if (resources.containsKey(errorKey))
			alert.setContentText(resources.getString(errorKey));
		else
			alert.setContentText(errorKey);

		// The owner is the window holding the given node, so the node must already be attached to
		// a scene.
		alert.initOwner(parent.getScene().getWindow());
		alert.showAndWait();
	}

	public static void showErrorDialog(Stage stage, String titleKey, String headerKey, String errorKey) {
        ResourceBundle resources = ResourceUtil.getResources();
		final Alert alert = new Alert(Alert.AlertType.ERROR);

		if (resources.containsKey(titleKey))
			alert.setTitle(resources.getString(titleKey));
		else
			alert.setTitle(titleKey);

		if (resources.containsKey(headerKey))
			alert.setHeaderText(resources.getString(headerKey));
		else
			alert.setHeaderText(headerKey);

		if (resources.containsKey(errorKey))
			alert.setContentText(resources.getString(errorKey));
		else
			alert.setContentText(errorKey);

		// The owner here is the stage's own owner, not the stage itself.
		alert.initOwner(stage.getOwner());
		alert.showAndWait();
	}

	public static void showWarningDialog(final Stage stage, final String titleKey, final String headerKey, final String errorKey) {
        // Posting through Platform.runLater lets this be called from a thread other than the
        // JavaFX thread, and the caller is not held by showAndWait.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                ResourceBundle resources = ResourceUtil.getResources();
                final Alert alert = new Alert(Alert.AlertType.WARNING);

                if (resources.containsKey(titleKey))
                    alert.setTitle(resources.getString(titleKey));
                else
                    alert.setTitle(titleKey);

                if (resources.containsKey(headerKey))
                    alert.setHeaderText(resources.getString(headerKey));
                else
                    alert.setHeaderText(headerKey);

                if (resources.containsKey(errorKey))
                    alert.setContentText(resources.getString(errorKey));
                else
                    alert.setContentText(errorKey);

                alert.initOwner(stage.getOwner());
                alert.showAndWait();
            }
        });
	}
}
