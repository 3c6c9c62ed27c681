/*
 * Runs as a test method with no assertions. The launcher activity is found by querying the package
 * manager rather than being named, and each SMS is followed by three seconds of looper time and
 * another round of service starts, so replies the app requests are also carried out.
 */
package com.ixrino.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the phone does: the launcher's activity, the services it asks for, the
 * speech engine's init, then each SMS given as -Dsms="sender:text|sender:text". Prints what the
 * engine was asked to speak and saves the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first activity that answers MAIN/LAUNCHER for this package is taken; get(0) throws
		// if the manifest registers none.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Activity main = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher)
				.setup().get();
		Phone.startRequestedServices();
		Phone.answerEngineInit(TextToSpeech.SUCCESS);

		String sms = System.getProperty("sms", "");
		// An empty property means no SMS. Otherwise "|" separates the messages, and it is escaped
		// because split takes a regex.
		for (String message : sms.isEmpty() ? new String[0] : sms.split("\\|")) {
			// The sender is everything before the first colon, so the text may itself contain
			// colons. A message with no colon makes substring throw.
			int colon = message.indexOf(':');
			main.sendBroadcast(Phone.smsReceived(message.substring(0, colon), System.currentTimeMillis(),
					message.substring(colon + 1)));
			// Three seconds of looper time covers the reader's delay before speaking, which lies
			// between 2.4 and 2.6 seconds. Any services asked for while the message was handled
			// are then started.
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			Phone.startRequestedServices();
		}
		for (String text : Phone.spoken()) {
			System.out.println("SPOKEN: " + text);
		}

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; drawing real pixels relies on the
		// native graphics mode that the class annotation selects.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		File png = new File("target/main-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREEN: " + png);
	}

}
