/*
 * Tests StatSender's form posting against servers on this machine. One test posts ReaderFormData
 * to an in-process HttpServer, checks the URL-encoded body and content type, and then expects a
 * server error to throw. The other routes HTTPS through a local proxy that refuses every tunnel,
 * starts ReaderService, reports a working speech engine, and checks that stats are attempted at
 * once, marked as first sent, and retried after ten minutes of looper time.
 */
package com.ixrino.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.ixrino.net.forms.ReaderFormData;
import com.ixrino.reader.activity.Settings;
import com.ixrino.reader.service.ReaderService;
import com.ixrino.reader.util.StatSender;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatSenderTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void phoneWithDeviceId() {
		// Gives the telephony shadow a device id so the form has a known value to post in its id
		// field.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	@After
	public void stop() {
		Phone.stopServices();
		if (server != null) server.stop(0);
		// Clearing the proxy properties keeps the closed proxy from capturing connections in later
		// tests.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/** A form server on this machine that keeps each body it is sent and answers with the status. */
	private String serve(int status, final BlockingQueue<String> bodies) throws Exception {
		// Port 0 lets the system choose a free port, read back below to build the URL; the context
		// at / also accepts the /formResponse path.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Body and Content-Type header are joined with | so one queued string checks both.
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")
					+ "|" + exchange.getRequestHeaders().getFirst("Content-Type"));
			exchange.sendResponseHeaders(status, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/formResponse";
	}

	@Test
	public void formFieldsArePostedUrlEncodedAndAFailedPostThrows() throws Exception {
		BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
		ReaderFormData form = new ReaderFormData();
		form.setContext(app);
		assertEquals("ok", StatSender.getInstance().sendData(serve(200, bodies), form.getFormData()));
		String body = bodies.take();
		assertTrue(body, body.startsWith("entry.589716878="));
		assertTrue(body, body.contains("&entry.324322469=356938035643809&"));
		assertTrue(body, body.contains("&entry.1738615814=*+tts_lang+*&entry.1007463784=false&entry.107346024="));
		assertTrue(body, body.endsWith("|application/x-www-form-urlencoded"));
		// serve() keeps a single server in the field, so the first one is stopped before a second
		// is made.
		server.stop(0);

		try {
			StatSender.getInstance().sendData(serve(500, bodies), form.getFormData());
			fail("a failed post must throw");
		} catch (Exception expected) {
			// The first body was already taken, so a count of 1 shows the 500 server still
			// received the post before the call threw.
			assertEquals(1, bodies.size());
		}
	}

	@Test
	public void firstEngineInitSendsStatsAndRetriesEveryTenMinutes() throws Exception {
		// A proxy on this machine takes the app's connection to the form's host and refuses it.
		final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		Thread proxyThread = new Thread(() -> {
			while (!proxy.isClosed()) {
				try (Socket socket = proxy.accept()) {
					// Only the request line is kept; through an HTTPS proxy it is the CONNECT for
					// the form's host, which the 503 reply then refuses.
					requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (Exception closed) {
					// the test is over
				}
			}
		});
		proxyThread.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
		try {
			app.startService(new Intent(app, ReaderService.class));
			Phone.startRequestedServices();
			Phone.answerEngineInit(TextToSpeech.SUCCESS);
			assertEquals("CONNECT docs.google.com:443 HTTP/1.1", requests.poll(20, TimeUnit.SECONDS));
			// Waits up to 100 × 100 ms, about ten seconds, for the first-sent flag to be stored
			// after the refused attempt.
			for (int i = 0; i < 100 && !Settings.getBooleanPref("STATS_FIRST_SENT", false, app); i++) {
				Thread.sleep(100);
			}
			assertTrue(Settings.getBooleanPref("STATS_FIRST_SENT", false, app));

			// Nine minutes of looper time bring no new request; one more, ten in all, brings the
			// retry.
			ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
			assertEquals(null, requests.poll(1, TimeUnit.SECONDS));
			ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
			assertEquals("CONNECT docs.google.com:443 HTTP/1.1", requests.poll(20, TimeUnit.SECONDS));
		} finally {
			proxy.close();
		}
	}

}
