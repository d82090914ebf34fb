/*
 * Checks how the temperature chart trims points older than its interval and sets its Y lower
 * bound. Before each test, the chart is loaded from TempChart.fxml with the application's bundle
 * and locale, probes A and B are added, and the chart is enabled; after each test it is disabled.
 * plot pushes a single-reading ChartData through the static addChartData and then blocks until the
 * point appears in its series. Every read of the chart goes through fx, which returns the lambda's
 * result.
 */
package ru.lanvilio.apps.tma.controllers;

import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.Harness.*;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.utility.ChartData;

/* The temperature chart's window and Y bounds, fed through its queue as the temperature updates feed it;
 * probes "A" and "B" are plotted */
//
class TempChartControllerTest {
	/**
	 * One base time for the class, so every point is placed relative to the same instant.
	 */
	private static final long NOW = System.currentTimeMillis();
	private TempChartController chart;
	private LineChart<Number, Number> pane;
	
	@BeforeAll
	static void toolkit() {
		Platform.startup(() -> {});
	}
	
	@BeforeEach
	void load() {
		fx(() -> {
			// The bundle must be supplied because the FXML loader resolves the chart's text keys
			// from it.
			FXMLLoader loader = new FXMLLoader(TempMeterArduino.class.getResource("/ru/lanvilio/apps/tma/TempChart.fxml"),
					ResourceBundle.getBundle(TempMeterArduino.LANG_BUNDLE_NAME, TempMeterArduino.LOCALE));
			pane = loader.load();
			chart = loader.getController();
			chart.addProbeConfig("A");
			chart.addProbeConfig("B");
			chart.enableChart();
			return null;
		});
	}
	
	@AfterEach
	void unload() {
		fx(() -> {
			chart.disableChart();
			return null;
		});
	}
	
	private void plot(String probe, long time, double temp) {
		ChartData data = new ChartData();
		data.setTime(time);
		data.addTemp(probe, temp);
		TempChartController.addChartData(data);
		// Series follow the order of addProbeConfig: A is at index 0 and B at index 1.
		int series = probe.equals("A") ? 0 : 1;
		// addChartData returns before the point is drawn, so the test waits until a point with
		// exactly this x value is present.
		waitFor("the point", () -> fx(() -> pane.getData().get(series).getData().stream()
				.anyMatch(point -> point.getXValue().longValue() == time)));
	}
	
	private double lowerBound() {
		return fx(() -> ((NumberAxis) pane.getYAxis()).getLowerBound());
	}
	
	@Test
	void aShorterWindowDropsEveryOldPointAndASubZeroMinimumStaysInView() {
		// With an interval of 600, points 300 s old still fit; switching to 60 leaves only the
		// point at NOW in the window.
		TempChartController.setChartInterval(600);
		plot("A", NOW - 300000, 21);
		plot("A", NOW - 299000, 22);
		plot("A", NOW - 298000, 23);
		TempChartController.setChartInterval(60);
		plot("A", NOW, -3.5);
		// The three old A points are gone and only −3.5 remains.
		assertEquals(1, fx(() -> pane.getData().get(0).getData().size()));
		assertTrue(lowerBound() <= -3.5, "lower bound " + lowerBound());
	}
	
	@Test
	void aRescannedMinimumCoversEveryPlottedProbe() {
		// B's point, 1 s old, stays in the 60 s window, while A's point, 100 s old, falls out once
		// the new point arrives.
		TempChartController.setChartInterval(60);
		plot("A", NOW - 100000, 5);
		plot("B", NOW - 1000, 10);
		// A's old point leaves the window and takes the minimum with it; B's 10 is the lowest left
		plot("A", NOW, 20);
		assertTrue(lowerBound() <= 10, "lower bound " + lowerBound());
	}
}
