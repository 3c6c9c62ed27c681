/*
 * Checks the settings screen and its static preference helpers under Robolectric. The first test
 * sets the real preference widgets and reads each value back through the Settings getters, which
 * ties the keys the screen writes to the keys the reader reads, and then clicks the calibration
 * entry. The second test works on the shake sensitivity list, mapping stored values to positions
 * and positions back to values.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.ixrino.reader.activity.CalibrationActivity;
import com.ixrino.reader.activity.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsAreStoredWhereTheReaderReadsThemAndCalibrationOpens() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The fallback passed is empty, so reading "60000" shows that setup already stored the
		// screen's default timeout.
		assertEquals("60000", Settings.getStringPref(R.string.SHAKE_TIMEOUT, "", app));

		((ListPreference) screen.findPreference("SHAKE_TIMEOUT")).setValue("120000");
		((ListPreference) screen.findPreference("SHAKE_SENSITIVITY")).setValue("10");
		((ListPreference) screen.findPreference("SPEECH_PITCH")).setValue("1.5");
		((ListPreference) screen.findPreference("SPEECH_RATE")).setValue("0.75");
		((CheckBoxPreference) screen.findPreference("REPEAT_ON_SHAKE")).setChecked(true);
		((EditTextPreference) screen.findPreference("TEXT_NEW_SMS")).setText("Hey");
		assertEquals("120000", Settings.getStringPref(R.string.SHAKE_TIMEOUT, "", app));
		assertEquals("10", Settings.getStringPref(R.string.SHAKE_SENSITIVITY, "", app));
		assertEquals("1.5", Settings.getStringPref(R.string.SPEECH_PITCH, "", app));
		assertEquals("0.75", Settings.getStringPref(R.string.SPEECH_RATE, "", app));
		assertTrue(Settings.getBooleanPref(R.string.REPEAT_ON_SHAKE, R.bool.REPEAT_ON_SHAKE_DEFAULT, app));
		// This value is read by its literal key, the same string the screen passes to
		// findPreference, rather than through a resource id.
		assertEquals("Hey", Settings.getStringPref("TEXT_NEW_SMS", "", app));

		// Choosing the calibration entry is expected to close settings and start the calibration
		// screen in its place.
		settings.onPreferenceTreeClick(screen, screen.findPreference("CALIBRATION"));
		assertTrue(settings.isFinishing());
		assertEquals(CalibrationActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listPreferenceHelpersMapValuesAndPositions() {
		// With nothing stored the lookup gives -1, and a value not in the list, such as "7", gives
		// -1 too, while "6" is found at position 1.
		assertEquals(-1, Settings.getCurrentListPreferenceIdx(R.array.shakeSensitivityValues, R.string.SHAKE_SENSITIVITY, app));
		Settings.setStringPref(R.string.SHAKE_SENSITIVITY, "6", app);
		assertEquals(1, Settings.getCurrentListPreferenceIdx(R.array.shakeSensitivityValues, R.string.SHAKE_SENSITIVITY, app));
		Settings.setStringPref(R.string.SHAKE_SENSITIVITY, "7", app);
		assertEquals(-1, Settings.getCurrentListPreferenceIdx(R.array.shakeSensitivityValues, R.string.SHAKE_SENSITIVITY, app));

		// Position 4 holds "12", while positions outside the list, here 5 and -1, give null
		// instead of throwing.
		assertEquals("12", Settings.getListPreferenceValue(R.array.shakeSensitivityValues, 4, app));
		assertNull(Settings.getListPreferenceValue(R.array.shakeSensitivityValues, 5, app));
		assertNull(Settings.getListPreferenceValue(R.array.shakeSensitivityValues, -1, app));
	}

}
