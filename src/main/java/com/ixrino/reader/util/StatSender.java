/*
 * Posts a list of form fields as a URL-encoded body to a form URL, and keeps retrying every ten
 * minutes on a static Handler when that fails. sendOnce tries once right away. If sendData throws,
 * sendOnce saves the URL and fields on the shared instance and posts senderRunnable.
 * senderRunnable reposts itself after each failure and stops after its first success.
 */
package com.ixrino.reader.util;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixrino.net.HttpRequest;
import com.ixrino.net.forms.FormField;

import java.net.URLEncoder;
import java.util.List;

public class StatSender {
	private static final String LOG_TAG = StatSender.class.getName();
	private static final long RECURR_SEND_MILIS = 10 * 60 * 1000;
	private static StatSender sender;
	private String formUrl;
	private List<FormField> fields;
	private static Handler handler = new Handler();

	public static StatSender getInstance() {
		if (sender == null) {
			sender = new StatSender();
		}
		return sender;
	}

	public void sendOnce(final String formUrl, final List<FormField> fields) {
		try {
			sendData(formUrl, fields);
		} catch (Exception e) {
			Log.e(LOG_TAG, "failed to send data: " + e.getMessage()
					+ ". Trying again in " + RECURR_SEND_MILIS);
			// These fields feed senderRunnable, so a later failing sendOnce replaces what the
			// pending retry will send.
			this.formUrl = formUrl;
			this.fields = fields;
			handler.postDelayed(senderRunnable, RECURR_SEND_MILIS);
		}
	}

	Runnable senderRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				sendData(formUrl, fields);
				handler.removeCallbacks(senderRunnable);
			} catch (Exception e) {
				handler.postDelayed(senderRunnable, RECURR_SEND_MILIS);
			}
		}
	};

	public String sendData(final String formUrl, final List<FormField> fields)
			throws Exception {
		String result = null;
		if (!TextUtils.isEmpty(formUrl)) {
			if (fields != null && !fields.isEmpty()) {
				StringBuffer dataBuffer = new StringBuffer();

				for (FormField formField : fields) {
					// The first pair gets no separator and only values are encoded, so ids a and b
					// with data x and y y give a=x&b=y+y.
					String connector = dataBuffer.length() != 0 ? "&" : "";
					dataBuffer.append(connector + formField.getId() + "="
							+ URLEncoder.encode(formField.getStatData(), "UTF-8"));
				}

				HttpRequest mReq = new HttpRequest();

				return mReq.sendPost(formUrl, dataBuffer.toString());
			} else {
				Log.e(LOG_TAG, "No form data to send.");
			}
		}
		// Reached only when the URL is empty or there are no fields, so the caller gets null
		// instead of a response.
		return result;
	}

}
