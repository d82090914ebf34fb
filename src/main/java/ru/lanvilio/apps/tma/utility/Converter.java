/*
 * Static helpers for probe values: mapping resolution bits to degree steps and back, a quadratic
 * temperature correction, fixed-decimal rounding, and plain or weighted averages over a
 * collection.
 */
package ru.lanvilio.apps.tma.utility;

import java.util.Collection;

/** Класс для хранения техфункций конвертации температур */
public abstract class Converter {
    private static final double t_zero_slope = 15.79473;
    private static final double alpha = 0.000128;
    private static final double offset = -0.23223;

    /**
     * Maps bit resolution to degrees per step, e.g. 11 gives 0.125; any value outside 9..12 falls
     * back to 0.5.
     */
    public static double convertResolution (int res) {
        double convRes;
        switch (res) {
            case 9:
                convRes = 0.5;
                break;
            case 10:
                convRes = 0.25;
                break;
            case 11:
                convRes = 0.125;
                break;
            case 12:
                convRes = 0.0625;
                break;
            default:
                convRes = 0.5;
        }
        return convRes;
    }

    public static byte convertResolution (double res) {
        byte convRes;
        // Exact double comparisons: only the four step values map back, and anything else, such as
        // 0.1, yields 9.
        if (res == 0.0625)
            convRes = 12;
        else if (res == 0.125)
            convRes = 11;
        else if (res == 0.25)
            convRes = 10;
        else
            convRes = 9;
        return convRes;
    }

    /**
     * Температурная коррекция для DS18B20
     * @param temp исходная
     * @return скорректированная
     */
    public static double getCorrectedTemp(double temp) {
        // The subtracted term is offset plus alpha times the squared distance from t_zero_slope;
        // when temp equals t_zero_slope the square is 0, so the result is temp + 0.23223.
        return temp - (offset + (alpha * (temp - t_zero_slope) * (temp - t_zero_slope)));
    }

    public static double getRoundedTemp(double t) {
        // Keeps three decimals: 21.23456 becomes 21234.56, rounds to 21235, and returns 21.235.
        double temp = t * 1000;
        temp = Math.round(temp);
        return temp / 1000;
    }

    public static double getRoundedPressure(double p) {
        double press = p * 10;
        press = Math.round(press);
        return press / 10;
    }

    public static double getMeanValue(Collection<Double> list) {
        double value = 0.0;
        for (double v: list)
            value += v;
        // An empty collection gives 0.0 / 0, which is NaN.
        return value / list.size();
    }

    public static double getWeightedValue(Collection<Double> list) {
        int factor = list.size();
        double value = 0.0;
        double sum = 0.0;
        for (double v: list) {
            // Weights fall from 2n down to 2 in iteration order, so earlier elements count more:
            // for [10, 20] the weights are 4 and 2, giving (40 + 40) / 6 = 13.333.
            int weight = 2 * factor;
            value += v * weight;
            sum += weight;
            factor--;
        }
        return value / sum;
    }
}
