/*
 * Checks Measures' trend over its newest readings and the rounding applied before readings are
 * stored. A pending value can also be compared without being stored. In the cases shown, UP
 * follows three rising readings, DOWN follows three falling ones, and any mix or repeat gives
 * SIDE. Index 0 of getMeasurement is the newest reading.
 */
package ru.lanvilio.apps.tma.utility;

import static org.junit.jupiter.api.Assertions.*;
import static ru.lanvilio.apps.tma.utility.Measures.TREND.*;

import org.junit.jupiter.api.Test;

class MeasuresTest {

	@Test
	void trendNeedsThreeReadingsThenFollowsThem() {
		Measures m = new Measures(1000);
		m.insertMeasurement(20.0);
		m.insertMeasurement(20.1);
		// Two readings are not enough, so the trend is UNKNOWN.
		assertEquals(UNKNOWN, m.getTrend());
		m.insertMeasurement(20.2);
		assertEquals(UP, m.getTrend());
		m.insertMeasurement(20.1);
		// 20.1 after 20.2 breaks the rise, which gives SIDE rather than DOWN.
		assertEquals(SIDE, m.getTrend());
		m.insertMeasurement(20.0);
		assertEquals(DOWN, m.getTrend());
		m.insertMeasurement(20.0);
		// The repeated 20.0 gives SIDE.
		assertEquals(SIDE, m.getTrend());
	}

	@Test
	void readingsAreRoundedBeforeTheyCount() {
		Measures m = new Measures(1000);
		m.insertMeasurement(20.0001);
		m.insertMeasurement(20.0002);
		m.insertMeasurement(20.0004);
		assertEquals(20.0, m.getMeasurement(0));
		// All three readings round to 20.0, so the trend is SIDE, although the raw values rise.
		assertEquals(SIDE, m.getTrend());
		m.insertMeasurement(20.0006);
		// 20.0006 rounds up to 20.001; index 2 is the third newest reading, 20.0.
		assertEquals(20.001, m.getMeasurement(0));
		assertEquals(20.0, m.getMeasurement(2));
	}

	@Test
	void pendingValueIsComparedWithoutBeingStored() {
		Measures m = new Measures(1000);
		m.insertMeasurement(745.0);
		m.insertMeasurement(745.1);
		m.insertMeasurement(745.2);
		// 745.3 above the stored 745.2 and 745.1 gives UP; repeating 745.2 gives SIDE.
		assertEquals(UP, m.getTrend(745.3));
		assertEquals(SIDE, m.getTrend(745.2));
		// A pending 0.0 gives UNKNOWN, and getMeasurement(0) shows that none of these values was
		// stored.
		assertEquals(UNKNOWN, m.getTrend(0.0));
		assertEquals(745.2, m.getMeasurement(0));
		m.insertMeasurement(745.1);
		m.insertMeasurement(745.0);
		// The stored values are now 745.0, 745.1 and 745.2, newest first, so 744.9 continues the
		// fall and gives DOWN.
		assertEquals(DOWN, m.getTrend(744.9));
	}
}
