/*
 * Broadcast receiver that turns an incoming SMS intent into SmsMessage objects and passes them to
 * a single registered callback; until setOnSmsReceivedListener is called, received messages are
 * dropped.
 */
package com.ixrino.reader.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED and hands all parts of the message, in order,
 * to the listener.
 */
public class SmsListener extends BroadcastReceiver {

	private OnSmsReceivedListener listener;

	public void setOnSmsReceivedListener(OnSmsReceivedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Parses the intent's PDU extras into one SmsMessage per part.
		SmsMessage[] sms = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (listener != null && sms != null) {
			listener.onSmsReceived(sms);
		}
	}

	public interface OnSmsReceivedListener {
		public void onSmsReceived(SmsMessage[] sms);
	}
}
