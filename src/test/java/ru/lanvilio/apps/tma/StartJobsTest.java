package ru.lanvilio.apps.tma;

import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.Harness.*;

import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/* J1 and J14: the program started with no port saved yet */
//
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartJobsTest {
	
	@BeforeAll
	static void start() {
		startApp();
	}
	
	@Test
	@Order(1)
	void startShowsSplashThenMainWindowAskingForAPort() throws Exception {
		Label splash = fx(() -> (Label) new SplashScreenLoader().createScene().lookup("#lbMessage"));
		assertEquals("TempMeter (c) Arduino v1.0.14", splash.getText());
		
		Stage main = TempMeterArduino.getPrimaryStage();
		assertEquals(text("key.app.title"), fx(() -> main.getTitle()));
		BorderPane root = (BorderPane) main.getScene().getRoot();
		MenuBar bar = (MenuBar) root.getTop();
		assertEquals(3, bar.getMenus().size());
		for (Menu menu : bar.getMenus())
			assertFalse(menu.getItems().isEmpty());
		waitFor("the port message", () -> fx(() -> TempMeterArduino.getApplicationController().getMessageBar().getText())
				.endsWith(text("key.error.port.not.defined")));
	}
}
