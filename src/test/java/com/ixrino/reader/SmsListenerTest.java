/*
 * Checks that SmsListener, registered for the SMS_RECEIVED broadcast, passes each incoming message
 * to its callback as an array of parts. One single-part and one two-part message are broadcast,
 * and after the main looper runs the callback must have seen both, with the parts in sending
 * order.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.IntentFilter;
import android.telephony.SmsMessage;

import com.ixrino.reader.listener.SmsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsListenerTest {

	@Test
	public void smsReceivedReachesTheListenerWithEveryPartInOrder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final List<SmsMessage[]> received = new ArrayList<>();
		SmsListener listener = new SmsListener();
		listener.setOnSmsReceivedListener(new SmsListener.OnSmsReceivedListener() {
			public void onSmsReceived(SmsMessage[] sms) {
				received.add(sms);
			}
		});
		app.registerReceiver(listener, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		app.sendBroadcast(Phone.smsReceived("+421900111222", 0, "Hello there"));
		app.sendBroadcast(Phone.smsReceived("0903555666", 0, "First part, ", "second part"));
		// Broadcasts are delivered on the main looper, so nothing reaches the listener until it is
		// idled.
		ShadowLooper.idleMainLooper();

		assertEquals(2, received.size());
		assertEquals("+421900111222", received.get(0)[0].getOriginatingAddress());
		assertEquals("Hello there", received.get(0)[0].getMessageBody());
		assertEquals(2, received.get(1).length);
		// The sender is read from the second part, so every part, not only the first, must carry
		// it.
		assertEquals("0903555666", received.get(1)[1].getOriginatingAddress());
		assertEquals("First part, ", received.get(1)[0].getMessageBody());
		assertEquals("second part", received.get(1)[1].getMessageBody());
	}

}
