/*
 * Mutable pair of a timestamp and a pressure value for one chart point; both fields start at 0
 * when built with the no-argument constructor.
 */
package ru.lanvilio.apps.tma.utility;

/** Класс для хранения данных о давлении для графика */
public class PressureData {
    private long timestamp;
    private double pressure;

    @SuppressWarnings("unused")
    public PressureData() {}

    public PressureData(long t, double p) {
        timestamp = t;
        pressure = p;
    }

    public void setTime(long t) {
        timestamp = t;
    }

    public void setPressure(double p) {
        pressure = p;
    }

    public long getTime(){
        return timestamp;
    }

    public double getPressure() {
        return pressure;
    }
}
