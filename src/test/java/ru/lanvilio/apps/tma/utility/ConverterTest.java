/*
 * Checks Converter's mapping between sensor resolution bits and temperature steps, its parabolic
 * table correction, and its rounding of temperature and pressure.
 */
package ru.lanvilio.apps.tma.utility;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConverterTest {

	@Test
	void resolutionBitsAndStepsMapBothWays() {
		// Bits 9 to 12 each halve the step: 9 bits gives 0.5, and 12 bits gives 0.0625.
		double[] steps = {0.5, 0.25, 0.125, 0.0625};
		for (int bits = 9; bits <= 12; bits++) {
			assertEquals(steps[bits - 9], Converter.convertResolution(bits));
			assertEquals(bits, Converter.convertResolution(steps[bits - 9]));
		}
		// anything else is taken as 9 bits
		assertEquals(0.5, Converter.convertResolution(0));
		// 0.3 is not one of the four steps, so it maps to 9.
		assertEquals(9, Converter.convertResolution(0.3));
	}

	@Test
	void tableCorrectionFollowsTheParabola() {
		// temp - (-0.23223 + 0.000128 * (temp - 15.79473)^2)
		assertEquals(16.02696, Converter.getCorrectedTemp(15.79473), 1e-5);
		// For 25.0, 0.000128 × 9.20527² ≈ 0.010846, which gives 25 − (−0.23223 + 0.010846) ≈
		// 25.22138.
		assertEquals(25.22138, Converter.getCorrectedTemp(25.0), 1e-5);
		assertEquals(99.32464, Converter.getCorrectedTemp(100.0), 1e-5);
	}

	@Test
	void roundingKeepsThreeDecimalsForTemperatureAndOneForPressure() {
		assertEquals(25.123, Converter.getRoundedTemp(25.12345));
		// Rounding is to the nearest value, not truncation: 25.1236 becomes 25.124.
		assertEquals(25.124, Converter.getRoundedTemp(25.1236));
		// A negative reading rounds toward −3.5, not −3.501.
		assertEquals(-3.5, Converter.getRoundedTemp(-3.50049));
		assertEquals(745.3, Converter.getRoundedPressure(745.34));
		assertEquals(745.4, Converter.getRoundedPressure(745.36));
	}
}
