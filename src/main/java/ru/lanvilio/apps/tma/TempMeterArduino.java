/*
 * Main JavaFX application: main registers SplashScreenLoader as the preloader, sets up logging and
 * launches, and start then loads Application.fxml with the LangBundle for LOCALE into a 1024x680
 * scene styled by Application.css. The stage and the FXML controller are kept in static fields so
 * other classes can reach them through getPrimaryStage and getApplicationController. stop saves
 * the settings on exit.
 */
package ru.lanvilio.apps.tma;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import ru.lanvilio.apps.tma.controllers.ApplicationController;
import ru.lanvilio.apps.tma.loggin.AppLogger;
import ru.lanvilio.apps.tma.utility.Settings;

/* Main app class */
//
public class TempMeterArduino extends Application {
	
	/* Static */
	//
	public static String APP_VERSION = "1.0.14";
	public static Locale LOCALE = new Locale("ru", "RU");
	public static final String LANG_BUNDLE_NAME = "ru.lanvilio.apps.tma.bundles.LangBundle";
	
	private static final String APPLICATION_FXML = "/ru/lanvilio/apps/tma/Application.fxml";
	public static final String APPLICATION_CSS = "/ru/lanvilio/apps/tma/Application.css";
	public static final String APPLICATION_ICON_32 = "/ru/lanvilio/apps/tma/resources/tma32_color.png";
	
	private static Stage primaryStage;
	
	private static ApplicationController controller = null;
	
	/* Getters */
	//
	public static Stage getPrimaryStage() {
		return primaryStage;
	}
	
	@Override
	public void start(Stage primaryStage) {
		try {
			// The stage is stored first, so getPrimaryStage returns it even if loading the FXML
			// fails below.
			setPrimaryStage(primaryStage);
			
			/* Set icon and display main window */
			//
			primaryStage.getIcons().add( new Image(getClass().getResource(APPLICATION_ICON_32).toString()) );
			
			FXMLLoader fxmlLoader = new FXMLLoader();
			ResourceBundle bundle = ResourceBundle.getBundle(LANG_BUNDLE_NAME, LOCALE);
			fxmlLoader.setResources(bundle);
			
			fxmlLoader.setLocation( getClass().getResource(APPLICATION_FXML) );
			BorderPane root = fxmlLoader.load();
			Scene scene = new Scene(root, 1024, 680);
			scene.getStylesheets().add(getClass().getResource(APPLICATION_CSS).toExternalForm());
			
			primaryStage.setScene(scene);
			// A missing key.app.title throws MissingResourceException, which the IOException
			// handler below does not catch.
			primaryStage.setTitle( bundle.getString("key.app.title") );
			
			// The controller only exists after a successful load; if load throws, the static field
			// stays null and getApplicationController returns null.
			controller = fxmlLoader.getController();
			controller.setApplication(this);
			
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public static ApplicationController getApplicationController() {
		return controller;
	}
	
	/* Close app */
	//
	@Override
	public void stop() {
		// Runs when the JavaFX runtime shuts down, so settings changed during the session are
		// written on exit.
		Settings.saveProperties();
	}
	
	/* Launcher */
	//
	public static void main(String[] args) {
		// The property has to be set before launch, which reads it to pick the preloader.
		System.setProperty("javafx.preloader", SplashScreenLoader.class.getName());
		
		initLogging();
		
		launch(args);
	}
	
	/* Getters/setters */
	//
	public static String getBundleName() { return LANG_BUNDLE_NAME; }
	
	public static Locale getLocale() { return LOCALE; }
	
	private void setPrimaryStage(Stage primaryStage) { TempMeterArduino.primaryStage = primaryStage; }
	
	/* Setup logger */
	//
	private static void initLogging() { AppLogger.stateChanged(); }
}
