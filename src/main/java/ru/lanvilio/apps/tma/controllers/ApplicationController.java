/*
 * Main-window controller. When the FXML is loaded it starts the task executor and timer, installs
 * the status bar and hands startup to ApplicationInitController, which calls back through
 * initCompleted or initFailed. The reported state decides what happens next: build the probe
 * displays and charts, register per-probe controllers and start device polling; or show the window
 * unconfigured; or only restart polling after a reconnect. Device responses arrive through report
 * and are handled on the FX thread. Every exit path goes through exitApplication, which either
 * schedules a device shutdown task or stops the worker threads and exits directly.
 */
package ru.lanvilio.apps.tma.controllers;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.StatusBar;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.PressureProbeProxy;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.Commands;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.DownCmdHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.PressureReportHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.StartTempPollHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.TemperatureReportHandler;
import ru.lanvilio.apps.tma.interfaces.Controller;
import ru.lanvilio.apps.tma.interfaces.Operations;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;
import ru.lanvilio.apps.tma.loggin.AppLogger;
import ru.lanvilio.apps.tma.tasks.AppDownTask;
import ru.lanvilio.apps.tma.tasks.SetPressureParamsTask;
import ru.lanvilio.apps.tma.tasks.TaskExecutor;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.tasks.TempPollingWatchDog;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.DialogFactory;
import ru.lanvilio.apps.tma.utility.ResourceUtil;
import ru.lanvilio.apps.tma.utility.Settings;

public class ApplicationController implements ReportReceiver, Initializable {

	private static final String TEMP_PROBE_DISPLAY_FXML = "/ru/lanvilio/apps/tma/TempMeterDisplay.fxml";
	private static final String PRESS_PROBE_DISPLAY_FXML = "/ru/lanvilio/apps/tma/PressMeterDisplay.fxml";
	private static final String TEMP_GRAPH_PANE_FXML 	= "/ru/lanvilio/apps/tma/TempChart.fxml";
	private static final String PRESS_GRAPH_PANE_FXML 	= "/ru/lanvilio/apps/tma/PressureChart.fxml";
	
	@FXML
	private BorderPane rootPane;
	
	@FXML
	private MenuItem miHobCtrl;
	
	@FXML
	private MenuItem fileClose;
	
	@FXML
	private CheckMenuItem enableLogging;
	
	@FXML
	private MenuItem editConfig;
	
	@FXML
	private MenuItem editControlConfig;
	
	@FXML
	private MenuItem editProbeConfig;
	
	
	@FXML
    private VBox probePanel;
	
	@FXML
	private SplitPane graphPanel;
	
	@FXML
	private AnchorPane topGraphPane;
	
	@FXML
	private AnchorPane bottomGraphPane;
	
	
	/**
	 * Status bar whose messages may be resource keys. A key found in the current bundle is
	 * replaced by its text; any other string is shown as given. Both are prefixed with the current
	 * date and time.
	 */
	public class AppStatusBar extends StatusBar {

		public void setMessage(String value) {
			// An empty string clears the bar instead of showing a bare timestamp. A null value
			// would throw here.
			if(!value.isEmpty()){
				DateFormat df = DateFormat.getDateTimeInstance();
				String time = df.format(Calendar.getInstance().getTime());

				ResourceBundle bundle = ResourceUtil.getResources();
				if(bundle.containsKey(value)){
					setText(time + " : " + bundle.getString(value));
				}
				else {
					setText(time + " : " + value);
				}
			} else {
				clear();
			}
		}

		public void clear() {
			setText("");
		}

		public void init() {
			setPrefHeight(20);
			setMaxHeight(20);
			clear();
		}
	}
	

	private ResourceBundle bundle;
	private TempMeterArduino application;
	/**
	 * Created together with this controller and given it as callback target. Its proxy list and
	 * pressure-support flag drive every display, chart and polling step below.
	 */
	private ApplicationInitController initController = new ApplicationInitController(this);
	/**
	 * Filled by createProbeDisplayControl in creation order. reorderTempDisplays treats a proxy's
	 * order as its index in this list.
	 */
	private List<TempMeterDisplayController> probeControllers = new LinkedList<TempMeterDisplayController>();
	private PressureMeterDisplayController pressureController;

	private TempChartController tempChartController = null;
	private PressureChartController pressChartController = null;
	
	private LineChart<Number, Number> tempChartPane = null;
	private LineChart<Number, Number> pressChartPane = null;
	
	private AppStatusBar messageBar = new AppStatusBar();
	
	
	public PressureMeterDisplayController getPressureController() {
		return pressureController;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		bundle = resources;
		// Logging defaults to off when the setting is missing.
		enableLogging.setSelected(Settings.getPropertyBoolean(Constants.IS_LOGGING_ENABLED, false));
		// Started before start() because the setup and polling steps schedule tasks on them.
		TaskExecutor.instance().start();
		TaskTimer.instance().start();
		editProbeConfig.setDisable(true);
		editControlConfig.setDisable(true);
		setStatusBar();
		start();
	}
	
	
	public void setApplication(TempMeterArduino app) {
		this.application = app;
	}
	

	public void start() {
		initController.start();
	}
	

	/**
	 * Callback from the init controller. Each state takes its own path, and FAIL shuts the
	 * application down.
	 */
	public void initCompleted(ApplicationInitController.InitState state) {
		switch(state) {
		case OK:
			setUpControlls(state);
			break;
		case FIRST_TIME_OK:
			firstTimeStart();
			break;
		case RECONNECT_OK:
			setUpOnReconnect();
			break;
		case FAIL:
			exitApplication();
		}
	}
	

	/**
	 * Any init failure ends the application through exitApplication, whatever the key.
	 */
	public void initFailed(String errorMsgKey) {
		exitApplication();
	}
	

	private void firstTimeStart() {
		// Runs on the FX thread because it touches the preloader, the stage and the status bar.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				//Unlock app to pick serial port/baud rate in settings dialog
				application.notifyPreloader(new Preloader.StateChangeNotification(null));
				TempMeterArduino.getPrimaryStage().show();
				//Now we can safely show error message from status bar
				TempMeterArduino.getApplicationController().getMessageBar().setMessage("key.error.port.not.defined");
			}			
		});
	}
	
	
	/**
	 * Only polling is restarted here; the displays and charts are left as they are.
	 */
	private void setUpOnReconnect() {
		//Reset poll
		setupPollTask();
	}	
	
	
	private void setUpControlls(final ApplicationInitController.InitState state) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					// With no temperature probes nothing is built or polled, but the window is
					// still shown below.
					if(setUpProbesPane()){
						setupCharts();
						setUpControllers();
						// Runs after setUpProbesPane has refilled probeControllers, so the chart
						// is compared against the current probe set.
						tempChartController.checkForAddedRemovedProbes(probeControllers);
						
						if(initController.isPressureSupported()){
							pressChartController.addPressureConfig();
							// A missing altitude setting reads as 0, and then no task is
							// scheduled.
							int altitude = Settings.getPropertyInt(Constants.PRESSURE_ALTITUDE_KEY, 0);
							//set the configured altitude on the pressure display's proxy
							if(altitude != 0){
								PressureProbeProxy proxy = pressureController.getProxy();
								if(proxy != null){
									TaskTimer.instance().scheduleTask(new SetPressureParamsTask(proxy, altitude));
								}
							}
						}
						setupPollTask();
					}

					// The preloader is dismissed and the window shown even when setUpProbesPane
					// built nothing.
					application.notifyPreloader(new Preloader.StateChangeNotification(null));
					TempMeterArduino.getPrimaryStage().show();
					getMessageBar().clear();
						
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
		});
	}
	
	
	@Override
	public void report(final CommandResponse resp) {
		// Handling runs on the FX thread because it may show dialogs or exit the platform.
		Platform.runLater(new Runnable() {
		
			@Override
			public void run() {
				
				// The shutdown response ends the application whether or not the board acknowledged
				// it; a missing or timed-out reply is only printed to stdout.
				if(resp instanceof DownCmdHandler){
					DownCmdHandler handler = (DownCmdHandler)resp;
					if(!handler.isResponseReceived() || handler.isTimedout()){
						System.out.println("Arduino board was NOT shut down sucessfuly, Down command timedout!");
					}
					DeviceAdapter.shutdown();
					TaskExecutor.instance().stop();
					TaskTimer.instance().stop();
					Platform.exit();
				}
				else if(resp instanceof StartTempPollHandler){
					StartTempPollHandler handler = (StartTempPollHandler)resp;
					if(!handler.isResponseReceived()){
						DialogFactory.showErrorDialog(TempMeterArduino.getPrimaryStage(),
								"key.error.dialog.title", "key.error.cmd.send.failed.header",
								"key.error.start.poll.failed.text");
					}
				}
				
			}
		});			
		
	}	
	

	@FXML
    public void onFileCloseAction(ActionEvent event) {
		exitApplication();
	}	
	
	
    @FXML
    public void onEditConfigAction(ActionEvent ev) { 
    	launchSetupDialog();
    }
    
    
    @FXML
    public void onEditControlConfigAction(ActionEvent ev) {
    	launchControlSetupDialog();
    }

    
    @FXML
    public void onEditProbeConfigAction(ActionEvent ev) {
    }    
    
    
    @FXML
    public void onHelpAboutAction(ActionEvent ev) {
    	launchAboutDialog();
    }
    
    
    @FXML
    public void onLoggingStateChangeAction(ActionEvent event) {
    	// The choice is saved to settings before AppLogger is told the state changed.
    	Settings.setPropertyBoolean(Constants.IS_LOGGING_ENABLED, enableLogging.isSelected());
    	AppLogger.stateChanged();
    }
    
    @FXML
    public void onHobCtrlAction(ActionEvent event) { 
    	IndHobCtrlPaneController.launchDialog(bundle);
    }    
    
    
    public List<TempMeterDisplayController> getTempProbeControllers() {
    	return probeControllers;
    }

	
	public PressureChartController getPressureChartController() {
		return pressChartController;
	}
	
	
	public TempChartController getTempChartController() {
		return tempChartController;
	}

	
	/**
	 * Linear search by address. It returns null when no display matches and the first match when
	 * several share an address.
	 */
	public TempMeterDisplayController getTempProbeController(String address) {
		TempMeterDisplayController result = null;
		for (TempMeterDisplayController c : getTempProbeControllers()) {
			if(c.getAddress().equals(address)){
				result = c;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Controllers are shut down first. With device operations present, the exit is left to a
	 * scheduled AppDownTask that reports back to this controller; report() does the final shutdown
	 * when a DownCmdHandler response arrives. Without operations, the worker threads stop and the
	 * platform exits at once.
	 */
	public void exitApplication(){
		ControllerRegistry.instance().shutdownControllers();
		if(DeviceAdapter.getOperations() != null){
			AppDownTask task = new AppDownTask(this);
			TaskTimer.instance().scheduleTask(task);
		}else {
			TaskExecutor.instance().stop();
			TaskTimer.instance().stop();
			Platform.exit();
		}
	}


	public AppStatusBar getMessageBar() {
		return messageBar;
	}


	public boolean isPressureSupported() {
		return initController.isPressureSupported();
	}
	
	
	public void reorderTempDisplays(TemperatureProbeProxy proxy, boolean moveUp) {
		// Moving the first display up or the last one down changes nothing.
		if((moveUp && proxy.getOrder() == 0) || (!moveUp && proxy.getOrder()==probeControllers.size()-1)){
			return;
		}
		int currentOrder = proxy.getOrder();
		// Swaps proxies between neighbouring displays. Moving order 2 up gives newOrder 1: display
		// 1 takes this proxy as order 1, display 2 takes display 1's old proxy as order 2, and
		// both displays refresh.
		int newOrder = currentOrder + (moveUp ? -1 : 1);
		TemperatureProbeProxy old = probeControllers.get(newOrder).setProxy(proxy);
		proxy.setOrder(newOrder);
		probeControllers.get(currentOrder).setProxy(old);
		old.setOrder(currentOrder);
		probeControllers.get(newOrder).updateControl();
		probeControllers.get(currentOrder).updateControl();
	}
	
	
	private boolean setUpProbesPane() throws IOException {
		List<TemperatureProbeProxy> proxyList = initController.getProxyList();

		// Returns false without touching the pane when init found no temperature probes.
		if (proxyList.isEmpty()) {
			return false;
		} 
		else {
			VBox rightPane = (VBox)rootPane.getRight();
			ObservableList<Node> children = rightPane.getChildren();
			// The pane and the controller list are rebuilt from scratch, so running this again
			// does not leave earlier displays behind.
			children.clear();
			probeControllers.clear(); //we also clear the probe controllers list here
			
			for (int idx = 0; idx < proxyList.size(); idx++) {
				TemperatureProbeProxy proxy = proxyList.get(idx);
				// Each display is inserted at its proxy's order. children.add throws
				// IndexOutOfBoundsException if an order exceeds the number of displays already
				// added.
				children.add(proxy.getOrder(), createProbeDisplayControl(proxy));
			}
			
			PressureProbeProxy pressProxy = null;
			
			if(initController.isPressureSupported()){
				pressProxy = initController.getPressureProxy();
				// The pressure display goes after all temperature displays.
				children.add(createProbeDisplayControl(pressProxy));
				setPressureParameters(pressProxy);
				
			}
			// Only the loaded displays, whose roots are StackPanes, get the 3-pixel top margin.
			for (Node node : children) {
				if(node instanceof StackPane){
					VBox.setMargin(node, new Insets(3, 0, 0, 0)); //top margin
				}
			}
			
			return true;
		}
		
	}
	
	
	private void setUpControllers(){
		// Existing controllers are shut down before new ones are registered for the current
		// displays.
		ControllerRegistry.instance().shutdownControllers();
		for (TempMeterDisplayController dispController : getTempProbeControllers()) {
			String controllerKey = constructControllerKey(dispController.getAddress());
			// Only probes with an enabled controller and a positive pin get a controller; see
			// constructControllerKey.
			if(controllerKey != null){
				Controller controller = new CtrlProbeController(dispController.getAddress());
				ControllerRegistry.instance().registerController(controllerKey, controller);
				controller.init();
			}
		}
	}
	
	
	private void launchSetupDialog() {
		SetupDialogController.launchDialog(bundle);
	}
	
	
	private void launchControlSetupDialog() {
	}		
	
	
	private void launchAboutDialog(){
		AboutDialogController.launchDialog(bundle);
	}
	
	
	private void setStatusBar(){
		messageBar.init();
		rootPane.setBottom(messageBar);
	}
	
	
	private void createTempChartPane() throws IOException {
		FXMLLoader fxmlLoaderTemp = new FXMLLoader();
		fxmlLoaderTemp.setResources(bundle);
		fxmlLoaderTemp.setLocation(this.getClass().getResource(TEMP_GRAPH_PANE_FXML));
		tempChartPane = fxmlLoaderTemp.load();
		tempChartController = fxmlLoaderTemp.getController();
		// The interval setting is in minutes, default 5, and is converted to seconds: 5 gives 300.
		long chartTimelineLength = Settings.getPropertyInt(Constants.CHART_INTERVAL_MIN, 5) * 60;
		TempChartController.setChartInterval(chartTimelineLength);
	}
	
	private void createPressureChartPane() throws IOException {
		FXMLLoader fxmlLoaderPress = new FXMLLoader();
		fxmlLoaderPress.setResources(bundle);
		long chartTimelineLength = Settings.getPropertyInt(Constants.CHART_INTERVAL_MIN, 5) * 60;
		fxmlLoaderPress.setLocation(this.getClass().getResource(PRESS_GRAPH_PANE_FXML));
		pressChartPane = fxmlLoaderPress.load();
		pressChartController = fxmlLoaderPress.getController();
		PressureChartController.setChartInterval(chartTimelineLength);		
	}
	
	
	private void setupCharts() throws IOException {
		// The temperature chart is loaded once and reused on later setups.
		if(tempChartPane == null) createTempChartPane(); 

		if(initController.isPressureSupported()){
			//have to add Pressure graph to the application
			SplitPane splitPane = new SplitPane();
			rootPane.setCenter(splitPane);
			if(pressChartPane == null) createPressureChartPane();
			topGraphPane.getChildren().clear();
			topGraphPane.getChildren().add(tempChartPane);
			bottomGraphPane.getChildren().clear();
			bottomGraphPane.getChildren().add(pressChartPane);
			
			splitPane.getItems().clear();
			splitPane.getItems().add(topGraphPane);
			splitPane.getItems().add(bottomGraphPane);
			splitPane.setOrientation(Orientation.VERTICAL);
			splitPane.setDividerPositions(0.75f); 
		}
		else { //Have to remove Pressure from the application
			// Without pressure support the temperature chart fills the center alone.
			rootPane.setCenter(tempChartPane);
		}
	}
	
	
	private Node createProbeDisplayControl(TemperatureProbeProxy probeProxy) throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader();
		fxmlLoader.setResources(bundle);
		fxmlLoader.setLocation(this.getClass().getResource(TEMP_PROBE_DISPLAY_FXML));
		StackPane probeDisplay = fxmlLoader.load();
		TempMeterDisplayController controller = fxmlLoader.getController();
		// Proxy and controller are linked both ways before the controller joins probeControllers.
		probeProxy.setController(controller);
		controller.setProxy(probeProxy);
		probeControllers.add(controller);
		return probeDisplay;
	}

	
	private Node createProbeDisplayControl(PressureProbeProxy probeProxy) throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader();
		fxmlLoader.setResources(bundle);
		fxmlLoader.setLocation(this.getClass().getResource(PRESS_PROBE_DISPLAY_FXML));
		StackPane probeDisplay = fxmlLoader.load();
		// Replaces any earlier pressure controller, so getPressureController returns the display
		// built most recently.
		pressureController = fxmlLoader.getController();
		probeProxy.setController(pressureController);
		pressureController.setProxy(probeProxy);
		return probeDisplay;
	}
	
	
	private void setupPollTask(){
		Operations oper = DeviceAdapter.getOperations();
		// Polling is skipped without notice when there are no device operations or they are not
		// valid.
		if( oper == null || !oper.isValid()){
			return;
		}
		List<TemperatureProbeProxy> proxyList = initController.getProxyList();
		PressureProbeProxy pressProxy = initController.getPressureProxy();
		
		// Handlers are registered only once. After a reconnect the existing handlers are kept,
		// along with the proxies they were given at registration.
		if(!oper.isRegistered(Commands.TEMPP_RESP)){ 
			CommandResponse tempHandler = new TemperatureReportHandler(proxyList);
			DeviceAdapter.getOperations().registerHandler(Commands.TEMPP_RESP, tempHandler);
		}
		if(initController.isPressureSupported() && pressProxy != null){
			if(!oper.isRegistered(Commands.PRESS_RESP)){
				CommandResponse pressureHandler =  new PressureReportHandler(pressProxy);
				oper.registerHandler(Commands.PRESS_RESP, pressureHandler);
			}
		}
		
		// Defaults: poll every 1000 ms and allow up to 750 ms for sensor conversion.
		int pollInterval = Settings.getPropertyInt(Constants.POLL_INTERVAL_KEY,1000); //polling rate, in msecs
		int conversionTimeMax = Settings.getPropertyInt(Constants.POLL_CONV_TIME_KEY,750); //sensor conversion time, in msecs
		StartTempPollHandler cb = new StartTempPollHandler(this);
		boolean result = DeviceAdapter.getOperations().startTemperaturePolling(pollInterval, conversionTimeMax, cb);
		
		// A false return is shown with the same dialog report() uses when the start gets no
		// response.
		if(!result){
			DialogFactory.showErrorDialog(TempMeterArduino.getPrimaryStage(),
					"key.error.dialog.title", "key.error.cmd.send.failed.header",
					"key.error.start.poll.failed.text");
		}
		// The watchdog is scheduled at most once, checked through its static started flag.
		if(!TempPollingWatchDog.started()){
			TaskTimer.instance().scheduleTask(new TempPollingWatchDog(initController));
		}
	}
	
	
	private void setPressureParameters(PressureProbeProxy pressProxy) {
		int altitude = Settings.getPropertyInt(Constants.PRESSURE_ALTITUDE_KEY, 0);
		TaskTimer.instance().scheduleTask(new SetPressureParamsTask(pressProxy, altitude));
	}	
	
	
	/**
	 * Builds the registry key "address-pin" for a probe whose controller is enabled in settings;
	 * address "A1" with pin 7 gives "A1-7". Returns null when the controller is disabled or the
	 * pin is 0 or negative.
	 */
	public static String constructControllerKey(String probeAddress) {
		String propKey = String.format(Constants.CTRL_ENABLED, probeAddress);
		boolean probeControllerEnabled = Settings.getPropertyBoolean(propKey, false); //by default all controllers are disabled
		if(probeControllerEnabled){
			propKey = String.format(Constants.CTRL_PIN, probeAddress);
			int pin = Settings.getPropertyInt(propKey, 0); //by default no pin is assigned
			if(pin > 0){
				return probeAddress + "-" + pin;
			}
		}
		return null;
	}	
	
}
