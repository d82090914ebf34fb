package ru.lanvilio.apps.tma.controllers;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.animation.AnimationTimer;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.utility.ChartData;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

public class TempChartController implements Initializable
{
    private class DateConverter extends StringConverter<Number>
    {

        @Override
        public String toString(Number object)
        {
            // The X value is epoch milliseconds.
            long time = object.longValue();
            return dateFormatter.format(new Date(time));
        }

        /**
         * fromString is not required.
         */
        @Override
        public Number fromString(String string)
        {
            return null;
        }

    }

    private class TempConverter extends StringConverter<Number>
    {

        @Override
        public String toString(Number object)
        {
            return String.format("%.1f", object.doubleValue());
        }

        /**
         * fromString is not required.
         */
        @Override
        public Number fromString(String string)
        {
            return null;
        }

    }

    @FXML
    private LineChart<Number, Number> tempChart;

    @FXML
    private NumberAxis xAxis;

    @FXML
    private NumberAxis yAxis;

    /**
     * Not final: setChartInterval changes it, and addDataToSeries applies the new width with the
     * next data point.
     */
    private static long CHART_INTERVAL_SEC = 600;
    private static final long TO_MILLIS = 1000;
    private static final long DELTA = 1000;
    private static final long MAJOR_TICKS = 10; // aim for 10 ticks on X-axis
    private static final int RGB_MAX = 255; // max value for any RGB element
    private static final int CHART_LINE_WIDTH = 2; // width of lines on the chart

    /**
     * SimpleDateFormat is not thread-safe, and this shared instance is used by the X-axis tick
     * labels.
     */
    private static final DateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");

    private final Map<String, Series<Number, Number>> plotData = new ConcurrentHashMap<>();
    /**
     * Static and concurrent so any thread can queue data without a controller reference; every
     * instance drains the same queue.
     */
    private static ConcurrentLinkedQueue<ChartData> dataQ = new ConcurrentLinkedQueue<>();
    private AnimationTimer chartUpdater; // used to plot the data in JavaFX format to the chart

    private double globalMin = 0;
    private double globalMax = 0;

    /**
     * Adds data to the end of the chart data queue.
     *
     * @param data
     */
    public static void addChartData(ChartData data)
    {
        dataQ.add(data);
    }

    /**
     * Alters the length of the chart X-scale.
     *
     * @param length
     */
    public static void setChartInterval(long length)
    {
        CHART_INTERVAL_SEC = length;
    }

    public static long getChartInterval()
    {
        return CHART_INTERVAL_SEC;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        setupChart();

        // create the update-handler used for plotting the data streams.
        chartUpdater = new AnimationTimer()
        {
            @Override
            public void handle(long now)
            {
                addDataToSeries();
            }
        };

    }

    public void enableChart()
    {
        tempChart.setDisable(false);
        startChartUpdater();
    }

    public void disableChart()
    {
        tempChart.setDisable(true);
        stopChartUpdater();
    }

    public void addProbeConfig(String probeAddress)
    {
        if (plotData.containsKey(probeAddress))
        {
            // The new series replaces the map entry for this address.
            plotData.remove(probeAddress);
        }
        plotData.put(probeAddress, createNewSeries(probeAddress));
    }

    public void removeProbeConfig(String probeAddress)
    {
        if (plotData.containsKey(probeAddress))
        {
            Series<Number, Number> removed
                           = plotData.remove(probeAddress);
            if (removed != null)
            {
                tempChart.getData().remove(removed);
            }
        }
    }

    public List<Double> getTemperatureForPeriod(String probeAddress, int measurements)
    {
        List<Double> result = new LinkedList<>();

        Series<Number, Number> serie = plotData.get(probeAddress);
        if (serie == null)
        {
            return result;
        }
        // set begin and end indices
        int begin = serie.getData().size() - 1;
        // Reads up to measurements + 1 points, newest first; e.g. 10 points and measurements 3
        // give indices 9 down to 6. With no more points than measurements, every point is read.
        int end = (serie.getData().size() > measurements)
                        ? serie.getData().size() - (measurements + 1)
                        : 0;
        // collect values from newest to oldest
        for (int idx = begin; idx >= end; idx--)
        {
            Data<Number, Number> item = serie.getData().get(idx);
            // on X-Axis: time >  0, skip default entry 0
            if (item.getXValue().longValue() > 0)
            {
                result.add(item.getYValue().doubleValue());
            }
        }

        return result;
    }

    /**
     * @param allControllers list of all (added) TempMeterDisplayController objects
     */
    public void checkForAddedRemovedProbes(List<TempMeterDisplayController> allControllers)
    {
        if (allControllers == null || allControllers.size() == 0)
        {
            return;
        }

        boolean removesFromChart = false;

        for (TempMeterDisplayController controller : allControllers)
        {
            String probeAddress = controller.getAddress();

            if (controller.isPlottable())
            {
                if (!plotData.containsKey(probeAddress))
                {
                    addProbeConfig(probeAddress);
                }
                else // is reconfiguration, existing probe in list
                {
                    Series<Number, Number> series = plotData.get(probeAddress);
                    String color = Settings.getProperty(String.format(Constants.PROBE_CHART_COLOR_KEY, probeAddress));
                    if (color != null)
                    {
                        setChartLineProps(series, color, CHART_LINE_WIDTH);
                    }
                }
            }
            else // should not appear on chart
            {
                if (plotData.containsKey(probeAddress)) // it was on chart before
                {
                    removeProbeConfig(probeAddress);
                    removesFromChart = true;
                }
            }
        }
        // Check the number of plotted probes after re-configuring of probe list:
        // if zero plots to display, disable the chart, if reconfig adds plot for the first time, enable the chart
        if (plotData.isEmpty())
        {
            disableChart();
        }
        else
        {
            enableChart();
            if (removesFromChart) // recalculate extrema if we have removed some plots
            {
                // Forces the Y bounds to be rebuilt from current points on the next update, since
                // a removed series may have held an extremum.
                globalMin = globalMax = 0;
            }
        }
    }

    private void startChartUpdater()
    {
        chartUpdater.start();
    }

    private void stopChartUpdater()
    {
        chartUpdater.stop();
    }

    /**
     * Sets up a new data series that is used with JavaFX XYChart charts.
     *
     * @param address the probe address, used to look up the chart color
     */
    private Series<Number, Number> createNewSeries(String address)
    {
        Series<Number, Number> series = new Series<>();
        // The series must be in the chart before styling: LineChart creates the series node when
        // the series is added, and setChartLineProps styles that node.
        tempChart.getData().add(series);
        String color = Settings.getProperty(String.format(Constants.PROBE_CHART_COLOR_KEY, address));
        if (color != null)
        {
            setChartLineProps(series, color, CHART_LINE_WIDTH);
        }
        return series;
    }

    private void setChartLineProps(Series<Number, Number> series, String color, int width)
    {
        String format = "-fx-stroke-width: %dpx;";
        // Color.web throws IllegalArgumentException if the configured color can't be parsed.
        series.getNode().setStyle(String.format(format, width) + "-fx-stroke: " + toRGBCode(Color.web(color)));
    }

    private void setupChart()
    {
        double upperBound = System.currentTimeMillis();
        double lowerBound = upperBound - TO_MILLIS * CHART_INTERVAL_SEC;
        double tickUnit = TO_MILLIS * CHART_INTERVAL_SEC / MAJOR_TICKS;
        // setup X-axis params
        xAxis.setLowerBound(lowerBound);
        xAxis.setUpperBound(upperBound);
        xAxis.setTickUnit(tickUnit);
        // X values are epoch millis, so including zero would squeeze the data into a sliver of the
        // axis.
        xAxis.setForceZeroInRange(false);
        xAxis.setAutoRanging(false);
        xAxis.setTickLabelFormatter(new DateConverter());

        // setup Y-axis params
        yAxis.setLowerBound(0); // these aren't important, we adjust them
        yAxis.setUpperBound(100); // as we cycle through the data streams.
        yAxis.setAutoRanging(false);
        yAxis.setForceZeroInRange(false);
        yAxis.setSide(Side.LEFT);
        yAxis.setTickLabelFormatter(new TempConverter());

        // setup Chart params
        tempChart.setAnimated(false);
        tempChart.setLegendVisible(false);
        tempChart.setCreateSymbols(false);
        tempChart.setCursor(Cursor.CROSSHAIR);
        // apply the application stylesheet
        tempChart.getStylesheets().add(TempMeterArduino.APPLICATION_CSS);
    }

    private void addDataToSeries()
    {
        // Runs on the JavaFX thread each animation frame and drains everything queued since the
        // last frame.
        while (!dataQ.isEmpty()) // cycle until the queue is empty
        {
            ChartData data = dataQ.remove(); // remove current data in queue

            List<String> probeAddresses = data.getProbeAddresses(); // get all probe addresses at this time
            long time = data.getTime(); // get the current time

            // The window ends DELTA ms after the newest sample and spans CHART_INTERVAL_SEC
            // seconds; e.g. 600 s gives a 600000 ms window with 60000 ms ticks (one per minute).
            xAxis.setUpperBound(time + DELTA);
            xAxis.setLowerBound(time + DELTA - TO_MILLIS * CHART_INTERVAL_SEC);
            xAxis.setTickUnit(TO_MILLIS * CHART_INTERVAL_SEC / MAJOR_TICKS);

            for (String address : probeAddresses)
            {
                if (!plotData.containsKey(address))
                {
                    System.out.println("Error! Got Probe data when no plot config available!!!");
                    continue;
                }

                double temp = data.getTemp(address);

                calculateMinMaxOnAdd(temp);

                // now add data to the series.
                Series<Number, Number> series = plotData.get(address);
                // X is epoch millis and Y is the temperature.
                series.getData().add(new Data<>(time, temp));
                // remove points to the left of the chart start value
                while (series.getData().get(0).getXValue().longValue() < xAxis.getLowerBound())
                {
                    calculateMinMaxOnRemove(series.getData().get(0).getYValue().doubleValue());
                    series.getData().remove(0, 1);
                }

                if (checkYAxisBounds())
                {
                    // Aims for about 20 Y ticks, rounded to whole degrees; e.g. bounds 20..90 give
                    // 70 / 20 = 3.5, so a tick of 4.
                    double newTickUnit = Math.round((yAxis.getUpperBound() - yAxis.getLowerBound()) / 20);
                    yAxis.setTickUnit(newTickUnit);
                }
            }

        } //end while
    }

    /**
     * Resets an extremum to 0 (to be recalculated) if the removed value reached it.
     */
    private void calculateMinMaxOnRemove(double temp)
    {
        // 0 marks an extremum as unknown; removing the value that set it (or one beyond it) resets
        // it to 0 so checkYAxisBounds rescans the points.
        globalMin = (globalMin == 0) ? globalMin : (temp <= globalMin) ? 0 : globalMin;
        globalMax = (globalMax == 0) ? globalMax : (temp >= globalMax) ? 0 : globalMax;
    }

    private void calculateMinMaxOnAdd(double temp)
    {
        // Y-axis bounds
        globalMin = (globalMin == 0) ? globalMin : (temp < globalMin) ? temp : globalMin;
        globalMax = (globalMax == 0) ? globalMax : (temp > globalMax) ? temp : globalMax;
    }

    private boolean checkYAxisBounds()
    {
        boolean boundUpdated = false;

        // fix lower Y-axis bound; an unknown extremum is rescanned over every plotted series
        if (globalMin == 0)
        {
            globalMin = 200;
            for (Series<Number, Number> points : plotData.values())
            {
                globalMin = min(globalMin, points.getData());
            }
        }
        // Lower bound rounds down to a multiple of 10, and a minimum already on a multiple drops
        // one more tick so the line never touches the edge; e.g. globalMin 23.4 gives 20, -3.5
        // gives -10, globalMin 20 with tick 4 gives 16.
        double newBound = Math.floor(globalMin / 10) * 10;
        newBound = newBound == globalMin ? newBound - yAxis.getTickUnit() : newBound;
        if (yAxis.getLowerBound() != newBound)
        {
            yAxis.setLowerBound(newBound);
            boundUpdated = true;
        }
        // fix upper Y-axis bound
        if (globalMax == 0)
        {
            globalMax = -20;
            for (Series<Number, Number> points : plotData.values())
            {
                globalMax = max(globalMax, points.getData());
            }
        }
        // Upper bound rounds up to the next multiple of 10; e.g. globalMax 87.2 gives 90.
        newBound = (((long) (globalMax / 10)) + 1) * 10;
        newBound = newBound == globalMax ? newBound + yAxis.getTickUnit() : newBound;
        if (yAxis.getUpperBound() != newBound)
        {
            yAxis.setUpperBound(newBound);
            boundUpdated = true;
        }

        return boundUpdated;
    }

    private double min(double min, List<Data<Number, Number>> points)
    {
        double minInList = 200;
        for (Data<Number, Number> point : points)
        {
            double dVal = point.getYValue().doubleValue();
            minInList = (dVal < minInList) ? dVal : minInList;
        }

        return min(min, minInList);
    }

    private double max(double max, List<Data<Number, Number>> points)
    {
        double maxInList = 0;
        for (Data<Number, Number> point : points)
        {
            double dVal = point.getYValue().doubleValue();
            maxInList = (dVal > maxInList) ? dVal : maxInList;
        }

        return max(max, maxInList);
    }

    private double min(double currentMin, double calculatedMin)
    {
        // Returns calculatedMin unless currentMin is set (non-zero) and not larger; with
        // currentMin 200 and points 21.5 and 22.0 the result is 21.5.
        return (calculatedMin < currentMin) || (currentMin == 0) ? calculatedMin : currentMin;
    }

    private double max(double currentMax, double calculatedMax)
    {
        // Returns calculatedMax unless currentMax is set (non-zero) and not smaller.
        return (calculatedMax > currentMax) || (currentMax == 0) ? calculatedMax : currentMax;
    }

    private static String toRGBCode(Color color)
    {
        // Each channel in 0..1 is scaled to 0..255 and truncated; e.g. 0.5 gives 127, written as
        // 7F.
        return String.format("#%02X%02X%02X",
                             (int) (color.getRed() * RGB_MAX),
                             (int) (color.getGreen() * RGB_MAX),
                             (int) (color.getBlue() * RGB_MAX));
    }

}
