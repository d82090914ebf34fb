package ru.lanvilio.apps.tma;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.tasks.TaskExecutor;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.utility.ResourceUtil;
import ru.lanvilio.apps.tma.utility.Settings;

/* Test helper: the board stand-in (stubs/board.py) on a pseudo-terminal, and the program started
 * the way its users start it (Main), in this JVM, with ways to act and look on the JavaFX thread. */
//
public class Harness {
	public static String PORT = "/dev/ttyACM90";
	public static final long WAIT = 20000;
	
	private static Process board;
	private static Writer boardInput;
	private static final BlockingQueue<String> boardLines = new LinkedBlockingQueue<String>();
	
	/* Board stand-in */
	//
	public static void startBoard(String... args) throws IOException {
		// another test run on this machine may hold the first name
		for (int n = 90; new File(PORT).exists() && n < 99; n++)
			PORT = "/dev/ttyACM" + n;
		List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "-u", "stubs/board.py", "--link", PORT));
		cmd.addAll(Arrays.asList(args));
		board = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		boardInput = new OutputStreamWriter(board.getOutputStream());
		final BufferedReader out = new BufferedReader(new InputStreamReader(board.getInputStream()));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					System.out.println("board: " + line);
					boardLines.add(line);
				}
			} catch (IOException e) {}
		});
		reader.setDaemon(true);
		reader.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> board.destroy()));
		expectBoard(Pattern.quote(PORT));
	}
	
	/* Waits for the stand-in to print a line in which regex is found; earlier lines are dropped */
	//
	public static String expectBoard(String regex) {
		Pattern pattern = Pattern.compile(regex);
		long end = System.currentTimeMillis() + WAIT;
		try {
			while (System.currentTimeMillis() < end) {
				String line = boardLines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (line != null && pattern.matcher(line).find())
					return line;
			}
		} catch (InterruptedException e) {}
		return fail("the board stand-in printed no line with " + regex);
	}
	
	public static void tellBoard(String line) throws IOException {
		boardInput.write(line + "\n");
		boardInput.flush();
	}
	
	/* The task threads running while the shared operations keep a closed connection to the board,
	 * so every send fails */
	//
	public static void startTasksOnAClosedPort() throws IOException {
		startBoard();
		assertTrue(DeviceAdapter.getOperations(PORT).isValid());
		// a port that does not exist: the closed connection to the board is kept
		assertFalse(DeviceAdapter.getOperations("/dev/ttyACM_none").isValid());
		TaskExecutor.instance().start();
		TaskTimer.instance().start();
	}
	
	/* Settings file as saved by an earlier run */
	//
	public static void saveSettings(String... keysAndValues) throws IOException {
		new File(Settings.getPropertyFileLocation()).mkdirs();
		Properties props = new Properties();
		for (int idx = 0; idx < keysAndValues.length; idx += 2)
			props.setProperty(keysAndValues[idx], keysAndValues[idx + 1]);
		try (FileOutputStream out = new FileOutputStream(Settings.getPropertiesFilename())) {
			props.store(out, null);
		}
	}
	
	/* The program, started as Main starts it; returns once the main window shows */
	//
	public static void startApp() {
		Thread launcher = new Thread(() -> Main.main(new String[0]));
		launcher.setDaemon(true);
		launcher.start();
		waitFor("the main window", () -> TempMeterArduino.getPrimaryStage() != null
				&& fx(() -> TempMeterArduino.getPrimaryStage().isShowing()));
	}
	
	/* JavaFX thread */
	//
	public static <T> T fx(Callable<T> call) {
		CompletableFuture<T> result = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		try {
			return result.get(WAIT, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
	
	/* For actions that open a modal dialog and so do not return until it closes */
	//
	public static void later(Runnable action) {
		Platform.runLater(action);
	}
	
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + WAIT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
		}
	}
	
	/* Windows and nodes */
	//
	public static Stage window(String titleKey) {
		String title = text(titleKey);
		Stage[] found = new Stage[1];
		waitFor("the window " + title, () -> (found[0] = fx(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
					return (Stage) w;
			return null;
		})) != null);
		return found[0];
	}
	
	/* Waits for an alert (an error or warning dialog) and returns its pane */
	//
	public static DialogPane alert() {
		DialogPane[] found = new DialogPane[1];
		waitFor("an alert", () -> (found[0] = fx(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
					return (DialogPane) w.getScene().getRoot();
			return null;
		})) != null);
		return found[0];
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Node> T node(Window window, String fxId) {
		return fx(() -> (T) window.getScene().lookup("#" + fxId));
	}
	
	public static String text(String key) {
		return ResourceUtil.getResources().getString(key);
	}
}
