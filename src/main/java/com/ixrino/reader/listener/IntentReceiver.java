/*
 * Wraps a callback in a BroadcastReceiver: each broadcast's intent goes to the OnIntentReceiver
 * given to the constructor, and the context is not passed on.
 */
package com.ixrino.reader.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {
	
	private OnIntentReceiver receiver;
	
	public IntentReceiver(OnIntentReceiver receiver){
		this.receiver = receiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		receiver.onReceiveIntent(intent);
		
	}


	public interface OnIntentReceiver {
		public void onReceiveIntent(Intent intent);
	}
}
