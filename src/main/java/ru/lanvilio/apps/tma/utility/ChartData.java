/*
 * Holds one chart sample: a timestamp plus one temperature per probe ROM code, filled through
 * setTime and addTemp and read back per probe for plotting.
 */
package ru.lanvilio.apps.tma.utility;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Класс для хранения данных о температурах для графика */
public class ChartData {
    private long timestamp;
    private Map<String, Double> data = new HashMap<>();

    public void setTime(long time) {
        this.timestamp = time;
    }

    public void addTemp(String romCode, double temp){
        // Adding the same ROM code again replaces its earlier temperature.
        this.data.put(romCode, temp);
    }

    public long getTime(){
        return this.timestamp;
    }

    public List<String> getProbeAddresses() {
        return new LinkedList<>(this.data.keySet());
    }

    public double getTemp(String romCode) {
        // An unknown ROM code yields 0, which cannot be told apart from a real reading of 0
        // degrees.
        if (data.containsKey(romCode)) {
            return data.get(romCode);
        } else
            return 0;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }
}
