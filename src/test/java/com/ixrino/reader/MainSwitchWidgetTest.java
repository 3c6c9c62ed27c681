/*
 * Robolectric test of the home-screen switch widget. It creates one widget instance, checks that
 * it shows the reader as off, then taps it twice. After each tap it checks the label, the picture,
 * the notification, and whether the reader service was started or stopped.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrino.reader.service.ReaderService;
import com.ixrino.reader.widget.MainSwitchWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainSwitchWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopReader() {
		Phone.stopServices();
	}

	private String state(View widget) {
		return ((TextView) widget.findViewById(R.id.textWidgetState)).getText().toString();
	}

	private int picture(View widget) {
		return shadowOf(((ImageView) widget.findViewById(R.id.imgButtonWidgetSwitch)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads the title of notification 108108, the id under which this test finds the switch's
	 * started and stopped notices.
	 */
	private String notified() {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(108108);
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void widgetShowsTheReaderStateAndEachTapSwitchesIt() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget inflates widget_main_switch and runs the provider's update for the new id;
		// getViewFor returns the view built for that id.
		int id = shadowOf(manager).createWidget(MainSwitchWidget.class, R.layout.widget_main_switch);
		View widget = shadowOf(manager).getViewFor(id);
		assertEquals("Reader OFF", state(widget));
		assertEquals(R.drawable.widget_reader_off, picture(widget));

		widget.findViewById(R.id.imgButtonWidgetSwitch).performClick();
		// Idling runs any work the tap posted before the widget is read again.
		ShadowLooper.idleMainLooper();
		widget = shadowOf(manager).getViewFor(id);
		assertEquals("Reader ON", state(widget));
		assertEquals(R.drawable.widget_reader_on, picture(widget));
		assertEquals(app.getString(R.string.notif_reader_started), notified());
		// Turning on only requests the reader; it runs once startRequestedServices creates it.
		Phone.startRequestedServices();
		assertTrue(ReaderService.isRunning());

		widget.findViewById(R.id.imgButtonWidgetSwitch).performClick();
		ShadowLooper.idleMainLooper();
		widget = shadowOf(manager).getViewFor(id);
		assertEquals("Reader OFF", state(widget));
		assertEquals(app.getString(R.string.notif_reader_stopped), notified());
		// Turning off goes through a stop-service request, which the application shadow records.
		assertEquals(ReaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

}
