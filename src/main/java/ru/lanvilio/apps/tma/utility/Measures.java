/*
 * Keeps the last three rounded readings of one value, newest first, and classifies their direction
 * as a trend; a slot holding 0.0 counts as not yet filled.
 */
package ru.lanvilio.apps.tma.utility;

public class Measures {
    public enum TREND {UP, DOWN, SIDE, UNKNOWN}

    private double meas0 = 0.0d;
    private double meas1 = 0.0d;
    private double meas2 = 0.0d;
    /**
     * Scale factor for rounding, not a digit count: 10 keeps one decimal and 100 keeps two.
     */
    private final int presision;

    public Measures(int presision) {
        this.presision = presision;
    }

    public void insertMeasurement(double newMeas) {
        double rounded = round(newMeas, presision);
        // Older values shift down before the new one lands in meas0, and the old meas2 is dropped.
        meas2 = meas1;
        meas1 = meas0;
        meas0 = rounded;
    }

    public double getMeasurement(int num) {
        switch (num) {
            case 0: return meas0;
            case 1: return meas1;
            case 2: return meas2;
            default: return 0.0d;
        }
    }

    public int getPresision() {
        return presision;
    }

    public TREND getTrend() {
        // The trend stays UNKNOWN until three nonzero readings exist, and a real reading of
        // exactly 0.0 also gives UNKNOWN. UP needs a strict rise, e.g. 20.1, 20.3, 20.5 from
        // oldest to newest; any tie gives SIDE.
        if (meas2 == 0.0d || meas1 == 0.0d || meas0 == 0.0d) return TREND.UNKNOWN;
        else if (meas0 > meas1 && meas1 > meas2) return TREND.UP;
        else if (meas0 < meas1 && meas1 < meas2) return TREND.DOWN;
        else return TREND.SIDE;
    }

    public TREND getTrend(double current) {
        // Applies the same test over four points, with current as an unstored newest reading.
        if (current == 0.0d || meas2 == 0.0d || meas1 == 0.0d || meas0 == 0.0d) return TREND.UNKNOWN;
        else if (current > meas0 && meas0 > meas1 && meas1 > meas2) return TREND.UP;
        else if (current < meas0 && meas0 < meas1 && meas1 < meas2) return TREND.DOWN;
        else return TREND.SIDE;
    }

    public static double round(double val, int presision) {
        // E.g. val 21.37 with presision 10: 213.7 rounds to 214, giving 21.4.
        double result = val * presision;
        result = Math.round(result);
        return result / presision;
    }
}
