/*
 * Plots a sliding window of pressure readings as one line series. Any thread can hand samples to
 * the static queue through addChartData, and every instance shares that queue. An AnimationTimer,
 * started by enableChart, drains the queue on the FX thread each frame: it moves the x axis to end
 * one second past the newest sample, appends the point, drops points older than the window and
 * refits the y axis. addPressureConfig must create the series before the first drain, since the
 * drain writes into it. The cached globalMin and globalMax spare a full scan, and 0 marks either
 * as unknown.
 */
package ru.lanvilio.apps.tma.controllers;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.animation.AnimationTimer;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.PressureData;
import ru.lanvilio.apps.tma.utility.Settings;

public class PressureChartController implements Initializable {
	
	/**
	 *
	 * Inner class to present labels for the X Axis based on time
	 */
	private class DateConverter extends StringConverter<Number> {
		/* (non-Javadoc)
		 * @see javafx.util.StringConverter#toString(java.lang.Object)
		 */
		@Override
		public String toString(Number object) {
			// number to date
			long time = object.longValue();
			return dateFormatter.format(new Date(time));
		}

		/* (non-Javadoc)
		 * @see javafx.util.StringConverter#fromString(java.lang.String)
		 */
		@Override
		public Number fromString(String string) {
			// Not implemented - does nothing.
			return null;
		}
	}
	
	/**
	 *
	 * Inner class to represent Pressure on the Y axis as String with one decimal point
	 */
	private class PressureConvertor extends StringConverter<Number> {
		/* (non-Javadoc)
		 * @see javafx.util.StringConverter#toString(java.lang.Object)
		 */
		@Override
		public String toString(Number object) {
			// number to pressure
			return String.format("%.1f", object.doubleValue());
		}

		/* (non-Javadoc)
		 * @see javafx.util.StringConverter#fromString(java.lang.String)
		 */
		@Override
		public Number fromString(String string) {
			// Not implemented - does nothing.
			return null;
		}
	}
	
	@FXML
	private LineChart<Number, Number> pressureChart;
	@FXML
	private NumberAxis xAxis;
	@FXML
	private NumberAxis yAxis;
	
	// interval for pressure chart in seconds
	private static long CHART_INTERVAL_SEC = 600;
	private static final long TO_MILLIS = 1000;
	private static final long DELTA = 1 * TO_MILLIS;
	/**
	 * Tick spacing is the window divided by this: 600 s gives 600000 / 10 = 60000 ms, one label
	 * per minute.
	 */
	private static final long MAJOR_TICKS = 10;
	private static final int RGB_MAX = 255;
	private static final int CHART_LINE_WIDTH = 2;
	private static final DateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
	// starting value for the minimum search
	private static final int MIN_CMP = 1000;

	// thread safe collection to pass data to UI
	private static ConcurrentLinkedQueue<PressureData> dataQ = new ConcurrentLinkedQueue<>();
	// time series presented on the chart
    private XYChart.Series<Number, Number> plotData = null;
    
    private AnimationTimer chartUpdater;
    
    /**
     * Lowest and highest plotted pressure, or 0 when unknown and due for a rescan in
     * checkYAxisBounds.
     */
    private double globalMin = 0;
    private double globalMax = 0;
    
    /**
     * Scales each channel from its 0 to 1 range by 255 and truncates, so pure yellow becomes
     * #FFFF00.
     */
    private static String toRGBCode(Color color) {
	    return String.format("#%02X%02X%02X",
	        (int)( color.getRed() * RGB_MAX),
	        (int)( color.getGreen() * RGB_MAX),
	        (int)( color.getBlue() * RGB_MAX));
    }
	
	/**
	 * Only enqueues, so any thread may call it; nothing is plotted until the timer's next frame.
	 */
	public static void addChartData(PressureData data) {
		dataQ.add(data);
	}
	
	/**
	 * A new length applies from the next drained sample, which recomputes the x bounds; the
	 * initial window from setupChart is not redone.
	 */
	public static void setChartInterval(long length) {
		CHART_INTERVAL_SEC = length;
	}
	
	public static long getChartInterval() {
		return CHART_INTERVAL_SEC;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setupChart();
		chartUpdater = new AnimationTimer() {
			@Override
            public void handle(long now) {
				addDataToSeries();
            }
        };
	}
	
	/**
	 * Starting the timer drains any samples queued while the chart was disabled, and the x axis
	 * jumps to the newest of them.
	 */
	public void enableChart() {
		pressureChart.setDisable(false);
		startChartUpdater();
	}
	
	public void disableChart() {
		pressureChart.setDisable(true);
		stopChartUpdater();
	}
	
	public void addPressureConfig() {
		if (plotData == null) {
			plotData = createNewSeries();
			enableChart();
		}
	}
	
	/**
	 * Walks from the newest point backwards and returns up to measurements + 1 values, newest
	 * first, skipping points with a time of 0 or less. For 10 points and measurements 3, begin is
	 * 9 and end is 10 - 4 = 6, giving four values. With 3 points all three come back, and an empty
	 * series gives an empty list.
	 */
	public List<Double> getPressureForPeriod(int measurements) {
		List<Double> result = new LinkedList<Double>();
		int begin = plotData.getData().size()-1;
		int end = (plotData.getData().size() > measurements) ? plotData.getData().size() - (measurements + 1) : 0;
		for (int idx = begin; idx >= end; idx--) {
			Data<Number,Number> item = plotData.getData().get(idx);
			if (item.getXValue().longValue() > 0) {
				result.add(item.getYValue().doubleValue());
			}
		}
		return result;
	}

	private void startChartUpdater() {
		chartUpdater.start();
	}

	private void stopChartUpdater() {
		chartUpdater.stop();
	}

	/**
	 * @return Chart series to plot data on
	 */
	private XYChart.Series<Number, Number> createNewSeries() {
		XYChart.Series<Number, Number> series = new XYChart.Series<>();
		// Added to the chart before styling, because the line chart creates the series' node when
		// the series is added, and setChartLineProps styles that node.
		pressureChart.getData().add(series);
        String color = Settings.getProperty(Constants.PRESSURE_CHART_LINE_COLOR, "0xCCCC00");
        if (color != null) {
        	setChartLineProps(series, color, CHART_LINE_WIDTH);
        }
		return series;
	}
	
	private void setChartLineProps(XYChart.Series<Number, Number> series, String color, int width) {
		final String format = "-fx-stroke-width: %dpx;";
	    // Color.web accepts the stored 0x-prefixed form; the result is converted to a #RRGGBB
	    // string for the CSS -fx-stroke property.
	    series.getNode().setStyle(String.format(format, width) + 
	    		"-fx-stroke: " + toRGBCode(Color.web(color)));
	}

	/**
	 * Configure Pressure Chart
	 */
	private void setupChart() {
		// The first window ends at the current time. The y range of 600 to 900 holds only until
		// the first sample refits it.
		double upperBound = System.currentTimeMillis();
		double lowerBound = upperBound - CHART_INTERVAL_SEC * TO_MILLIS;
		double tickUnit = CHART_INTERVAL_SEC * TO_MILLIS / MAJOR_TICKS;
		// date axis
		xAxis.setLowerBound(lowerBound);
		xAxis.setUpperBound(upperBound);
		xAxis.setTickUnit(tickUnit);
		xAxis.setForceZeroInRange(false);
    	xAxis.setAutoRanging(false);
		xAxis.setTickLabelFormatter(new DateConverter());
		// pressure axis
		yAxis.setLowerBound(600);
		yAxis.setUpperBound(900);
        yAxis.setAutoRanging(false);
        yAxis.setForceZeroInRange(false);
        yAxis.setSide(Side.LEFT);
        yAxis.setTickLabelFormatter(new PressureConvertor());
        // init plot
        pressureChart.setAnimated(false);
        pressureChart.setLegendVisible(false);
        pressureChart.setCreateSymbols(false);
        pressureChart.setCursor(Cursor.CROSSHAIR);
        pressureChart.getStylesheets().add(TempMeterArduino.APPLICATION_CSS);
	}
	
    private void addDataToSeries() {
    	while (!dataQ.isEmpty()) {
    		PressureData data = dataQ.remove();
    		long time = data.getTime();
    		// The window moves before the pressure check, so even a rejected sample advances the x
    		// axis.
    		xAxis.setUpperBound(time+DELTA);
    		xAxis.setLowerBound(time+DELTA-CHART_INTERVAL_SEC*TO_MILLIS);
    		xAxis.setTickUnit(CHART_INTERVAL_SEC*TO_MILLIS/MAJOR_TICKS);
    	    double pressure = data.getPressure();
    	    // A non-positive reading is not plotted and ends this frame's drain; samples still
    	    // queued wait for the next frame.
    	    if (pressure <= 0) return;
    	    calculateMinMaxOnAdd(pressure);
    	    plotData.getData().add(new XYChart.Data<Number, Number>(time, pressure));
    	    // Every expired point is dropped. Its value may clear a cached extreme.
    	    while (plotData.getData().get(0).getXValue().longValue() < xAxis.getLowerBound()) {
    	    	calculateMinMaxOnRemove(plotData.getData().get(0).getYValue().doubleValue());
    	    	plotData.getData().remove(0, 1);
    	    }
    	    if (checkYAxisBounds(plotData.getData())) {
    	    	// After a bound change the tick unit is fixed at one pressure unit.
    	    	yAxis.setTickUnit(1.0);
    	    }
    	}
    }
    
    /**
     * A removed value at or beyond a cached extreme may have been that extreme, so the cache is
     * reset to 0 for a rescan. A cache that is already 0 stays unknown.
     */
    private void calculateMinMaxOnRemove(double pressure) {
	   	if (globalMin != 0) {
	   		globalMin = (pressure <= globalMin) ? 0 : globalMin;
    	}
	   	if (globalMax != 0) {
	   		globalMax = (pressure >= globalMax) ? 0 : globalMax;
	    }    	
    }

    /**
     * Only a known extreme is widened; with 0, the next checkYAxisBounds rescans all points,
     * including the new one.
     */
    private void calculateMinMaxOnAdd(double pressure) {
    	if (globalMin != 0) {
    		globalMin = (pressure < globalMin) ? pressure : globalMin;
    	}
    	if (globalMax != 0) {
    		globalMax = (pressure > globalMax) ? pressure : globalMax;
    	}
    }
    
    private boolean checkYAxisBounds(List<Data<Number,Number>> points) {
    	boolean boundUpdated = false;
    	double divider = 2;
    	// check lower bound
    	if (globalMin == 0) {
        	globalMin = min(MIN_CMP, points);
        }
    	// Equals globalMin - 2. For a minimum of 745.3: 745.3 / 2 - 1 = 371.65, times 2 is 743.3,
    	// rounded to 743.
    	double newBound = (globalMin / divider - 1) * 2;
		newBound = (newBound == globalMin) ? newBound - yAxis.getTickUnit() : newBound;
		newBound = Math.round(newBound);
    	if (yAxis.getLowerBound() != newBound) {
    		yAxis.setLowerBound(newBound);
    		boundUpdated = true;
    	}
    	// check upper bound
    	if (globalMax == 0) {
    		// Starting from -20 the list maximum always wins, so this is the highest plotted
    		// value, or 0 for an empty list.
    		globalMax = max(-20, points);
    	}
    	// Likewise gives globalMax + 2: a maximum of 752.8 gives (376.4 + 1) * 2 = 754.8, rounded
    	// to 755.
    	newBound = (globalMax / divider + 1) * 2;
		newBound = (newBound == globalMax) ? newBound + yAxis.getTickUnit() : newBound;
		newBound = Math.round(newBound);
    	if (yAxis.getUpperBound() != newBound) {
    		yAxis.setUpperBound(newBound);
    		boundUpdated = true;
    	}
    	return boundUpdated;
    }
    
    /**
     * The scan starts at MIN_CMP, so readings of 1000 or more leave the result at 1000.
     */
    private double min(double min, List<Data<Number,Number>> points) {
    	double minInList = MIN_CMP;
    	for(Data<Number,Number> point : points) {
    		double dVal = point.getYValue().doubleValue();
    		minInList = (dVal < minInList) ? dVal : minInList;
    	}
    	return this.min(min, minInList);
    }
    
    private double max(double max, List<Data<Number,Number>> points) {
    	double maxInList = 0;
    	for(Data<Number,Number> point : points) {
    		double dVal = point.getYValue().doubleValue();
    		maxInList = (dVal > maxInList) ? dVal : maxInList;
    	}
    	return this.max(max, maxInList);
    }
    
    private double min(double currentMin, double calculatedMin) {
    	return (calculatedMin < currentMin) || (currentMin == 0) ? calculatedMin : currentMin;
    }
    
    private double max(double currentMax, double calculatedMax) {
    	return (calculatedMax > currentMax) || (currentMax == 0) ? calculatedMax : currentMax;
    }
}
