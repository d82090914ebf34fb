/*
 * Preloader that shows a borderless, transparent, always-on-top splash window built from
 * SplashScreen.fxml with the LangBundle for LOCALE. start builds the scene through createScene and
 * shows it, and the window is hidden again only when the application sends a
 * StateChangeNotification.
 */
package ru.lanvilio.apps.tma;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Preloader;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/* Splash-screen loader */
//
public class SplashScreenLoader extends Preloader {
	
	private Stage splashScreen;
	
	public static Locale LOCALE = new Locale("ru","RU");
	public static final String LANG_BUNDLE_NAME = "ru.lanvilio.apps.tma.bundles.LangBundle";
	
	private static final String SPLASH_FXML ="/ru/lanvilio/apps/tma/SplashScreen.fxml";
	
	@Override
	public void start(Stage primaryStage) throws Exception {
		splashScreen = primaryStage;
		
		splashScreen.setScene( createScene() );
		splashScreen.setAlwaysOnTop(true);
		
		// initStyle must be called before the stage is first shown, so it has to stay ahead of
		// show().
		splashScreen.initStyle(StageStyle.TRANSPARENT);
		splashScreen.show();
	}
	
	public Scene createScene() throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader();
		ResourceBundle bundle = ResourceBundle.getBundle(LANG_BUNDLE_NAME, LOCALE);
		fxmlLoader.setResources(bundle);
		
		fxmlLoader.setLocation( getClass().getResource(SPLASH_FXML) );
		StackPane root = fxmlLoader.load();
		Scene scene = new Scene(root);
		scene.setFill(Color.TRANSPARENT);
		
		return scene;
	}
	
	/* Close splash-screen after app start up */
	//
	@Override
	public void handleApplicationNotification(final PreloaderNotification notification) {
		// Only notifications the application sends through notifyPreloader arrive here, and any
		// StateChangeNotification, whatever its type, hides the stage without closing it.
		if ( notification instanceof StateChangeNotification ) {
			splashScreen.hide();
		}
	}
}
