/*
 * Injects the status bar rectangle from its FXML layout; initialize is empty, so loading attaches
 * no further behaviour.
 */
package ru.lanvilio.apps.tma.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.shape.Rectangle;

public class StatusBarController implements Initializable {
    @FXML
    private Rectangle statusBar;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
}
