/*
 * Checks Utils text helpers for durations, times and dates, and the app start counters that decide
 * when to ask for a rating.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void durationsNameEachNonZeroUnit() {
		// 3725000 ms is 3600 + 120 + 5 seconds, hence 1 h 2 min 5 s; in 7230000 ms the zero
		// minutes are skipped, and 999 ms, under one second, gives an empty text.
		assertEquals("1 h 2 min 5 s", Utils.getSimpleDurationText(3725000L, app));
		assertEquals("1 hour 1 min ", Utils.getDurationText(3660000L, false, app, false));
		assertEquals("2 hours 30 s", Utils.getDurationText(7230000L, false, app, false));
		assertEquals("", Utils.getSimpleDurationText(999L, app));
		assertEquals(app.getString(R.string.text_value_not_available), Utils.getDurationText(null, true, app, false));
	}

	@Test
	public void timeAndDateTexts() {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 24, 18, 7);
		// The time text uses 24-hour form, null gives an empty text, and the month name follows
		// the locale passed in.
		assertEquals("18:07", Utils.getTimeText(c.getTimeInMillis(), app));
		assertEquals("", Utils.getTimeText(null, app));
		assertEquals("24 December", Utils.getDateText(c.getTimeInMillis(), app, Locale.ENGLISH));
		assertEquals("24 Dezember", Utils.getDateText(c.getTimeInMillis(), app, Locale.GERMAN));
	}

	@Test
	public void ratingIsAskedAtTheFourthRecurringStartUntilAccepted() {
		for (int start = 1; start <= 3; start++) {
			assertEquals(start, Utils.addAppStart(app));
			assertFalse(Utils.isNeedToAskRating(app));
		}
		// The fourth start is the first to trigger the rating question, until acceptance is
		// stored.
		Utils.addAppStart(app);
		assertTrue(Utils.isNeedToAskRating(app));
		Settings.setBooleanPref("RATING_ACCEPTED", true, app);
		assertFalse(Utils.isNeedToAskRating(app));
		// Past the rating count the recurring counter starts again, the total keeps growing.
		assertEquals(5, Utils.addAppStart(app));
		assertEquals(0, Settings.getIntPref("APP_START_RECURR_RATING", -1, app));
	}

}
