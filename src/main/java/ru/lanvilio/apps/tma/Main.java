package ru.lanvilio.apps.tma;

import com.sun.javafx.application.LauncherImpl;

import ru.lanvilio.apps.tma.loggin.AppLogger;

/* Launcher class */
//
public class Main {

	public static void main(String[] args) {
		// Starts TempMeterArduino with SplashScreenLoader as its preloader, so the splash appears
		// first. Logging is set up before launch, as in TempMeterArduino.main.
		AppLogger.stateChanged();
		LauncherImpl.launchApplication(TempMeterArduino.class, SplashScreenLoader.class, args);
	}
}
