/*
 * Splash screen controller: when the FXML loads, initialize writes the application name and
 * TempMeterArduino.APP_VERSION into the message label.
 */
package ru.lanvilio.apps.tma.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

import ru.lanvilio.apps.tma.TempMeterArduino;

public class SplashController implements Initializable {

    @FXML
    private Label lbMessage;
    
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        String text = "TempMeter (c) Arduino v" + TempMeterArduino.APP_VERSION;
        lbMessage.setText(text);
    }

}
