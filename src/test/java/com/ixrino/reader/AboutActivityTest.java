/*
 * Robolectric test that opens the about screen and checks its version label, the text its share
 * button offers through a chooser, and the store page that each of its three other buttons opens.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixrino.reader.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutShowsTheVersionSharesAndOpensTheStore() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("v 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());

		about.findViewById(R.id.shareButton).performClick();
		// The share goes out wrapped in a chooser intent, so the real share intent is read from
		// the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the body, a blank line, the link caption, and then the store URL on
		// its own line.
		assertEquals(about.getString(R.string.text_share_app_body) + "\n\n" + about.getString(R.string.text_share_app_link)
				+ "\nhttp://play.google.com/store/apps/details?id=com.ixrino.reader", share.getStringExtra(Intent.EXTRA_TEXT));

		about.findViewById(R.id.ratingButton).performClick();
		assertEquals("market://details?id=com.ixrino.reader", nextStarted().getDataString());
		about.findViewById(R.id.tryRecorderButton).performClick();
		assertEquals("market://details?id=" + about.getString(R.string.shakerecords_package_name), nextStarted().getDataString());
		about.findViewById(R.id.goProButton).performClick();
		assertEquals("market://details?id=com.ixrino.readpro", nextStarted().getDataString());
	}

	/**
	 * Pops the next activity start recorded on the application's shadow, so each call consumes
	 * exactly one start.
	 */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

}
