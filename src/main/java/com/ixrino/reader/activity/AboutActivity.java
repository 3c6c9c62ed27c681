/*
 * Shows the about screen. It reads the installed version name into the version label and wires
 * four buttons. Three buttons hand off to Utils to open store or rating pages, and the share
 * button builds a plain-text intent in shareApp.
 */
package com.ixrino.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixrino.reader.R;
import com.ixrino.reader.util.Utils;

public class AboutActivity extends Activity {

	private static final String LOG_TAG = "AboutActivity";
	private TextView textAppName;
	private Button shareButton;
	private Button rateButton;
	private Button tryRecorderButton;
	private TextView textVersion;
	private Button goProButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Initialize the view
		setContentView(R.layout.activity_about);
		setUIContent();
	}

	private void setUIContent() {
		// Stays "-" when the package lookup throws, so the label then reads "v -".
		String version = "-";
		try {
			PackageInfo pInfo;
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "package ingo not available! " + e.getMessage());
			e.printStackTrace();
		}
		
		textAppName = (TextView) findViewById(R.id.textAppName);
		shareButton = (Button) findViewById(R.id.shareButton);
		rateButton = (Button) findViewById(R.id.ratingButton);
		goProButton = (Button) findViewById(R.id.goProButton);
		tryRecorderButton = (Button) findViewById(R.id.tryRecorderButton);
		textVersion = (TextView) findViewById(R.id.textVersion);
		

		textVersion.setText("v " + version);		
		shareButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				shareApp();
			}
		});
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The base context is passed instead of the activity, so Utils receives a
				// non-activity context.
				Utils.goToRating(getBaseContext());
			}
		});
		tryRecorderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target package name comes from a string resource, not a literal, unlike the
				// go-pro button below.
				Utils.goToGooglePlay(getString(R.string.shakerecords_package_name), getBaseContext());
			}
		});
		goProButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Utils.goToGooglePlay("com.ixrino.readpro", getBaseContext());
			}
		});
	}

	/**
	 * The share body is the body text, a blank line, the link label, a newline and then the web
	 * store URL built from this app's package name. The chooser makes the user pick the receiving
	 * app on every share.
	 */
	protected void shareApp() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, 			getText(R.string.text_share_app_title));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.text_share_app_body) + "\n\n" + getText(R.string.text_share_app_link) + "\n" + Settings.getMarketWebLinkString(this));
		startActivity(Intent.createChooser(shareIntent, "Share via"));
	}
	

}
