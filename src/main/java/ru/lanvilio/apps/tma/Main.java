package ru.lanvilio.apps.tma;

import com.sun.javafx.application.LauncherImpl;

/* Launcher class */
//
public class Main {

	public static void main(String[] args) {
		// Starts TempMeterArduino with SplashScreenLoader as its preloader, so the splash appears
		// first.
		LauncherImpl.launchApplication(TempMeterArduino.class, SplashScreenLoader.class, args);
	}
}
