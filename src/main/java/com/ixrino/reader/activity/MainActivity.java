package com.ixrino.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.reader.C;
import com.ixrino.reader.R;
import com.ixrino.reader.bo.Actions;
import com.ixrino.reader.listener.IntentReceiver;
import com.ixrino.reader.service.ReaderService;
import com.ixrino.reader.util.Talker;
import com.ixrino.reader.util.Utils;

import java.util.Locale;

public class MainActivity extends Activity implements IntentReceiver.OnIntentReceiver {

	private static final String LOG_TAG = MainActivity.class.getName();
	
	private ImageButton imgButtonFeatureSwitch,
						imgButtonDate,
						imgButtonNumber,
						imgButtonSender,
						imgButtonTest,
						imgButtonTime,
						imgButtonRepeat,
						imgButtonMenu, 
						imgButtonModeShake, 
						imgButtonModeAuto, 
						imgButtonText;
	
	private TextView textHeaderDate, 
					textTimeout, 
					textFeatureState, 
					textHeaderNumber, 
					textHeaderSender, 
					textMode, 
					textHeaderTest, 
					textHeaderText, 
					textHeaderTime;
	
	private RelativeLayout rellayoutMainMenu;
	
	private LinearLayout menuItemsLayout;
	
	private IntentReceiver onSpeechCompletedReceiver, engineInitReceiver, screenOffReceiver;
	
	private RelativeLayout rellayoutTimeout;
	
	private AudioManager audioManager;

	private static final int FEATURE_SMS = 0;

	private String currentLang;
	
	private boolean engineLangInitialized=false;

	private AlertDialog waitForEngineInitDialog;

	private SeekBar volumeSeekBar;
	
	private TextView textVolumeLevel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		currentLang=null;

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// setUIElements must run first: setUIActions and fillMainMenu use its fields, and
		// fillMainMenu also needs audioManager from the line above.
		setUIElements();

		setUIActions();

        fillMainMenu();

		Utils.addAppStart(getBaseContext());
	}


	/**
	 * Receivers and default options initialization
	 */
	@Override
	protected void onStart(){
		super.onStart();
		
		onSpeechCompletedReceiver= new IntentReceiver(MainActivity.this);

		engineInitReceiver= new IntentReceiver(MainActivity.this);
		
		screenOffReceiver= new IntentReceiver(MainActivity.this);
		
		// onStart runs before onResume, which is where FIRST_RUN_OVER is written. So on the very
		// first launch this check is still false, and the default reading options are stored
		// before setUIstate reads them in onResume.
		if (!isFirstTimeOver()) // if first run has not been performed yet, set default options
			setDefaultOptions();
	}


	/**
	 * UI initialization
	 */
	@Override
	protected void onResume() {
		super.onResume();

		setUIstate();
		
		if (isLayoutVisible(rellayoutMainMenu))
			toggleMainMenu();

		registerReceivers();
		
		// This is the same flag as in onStart. Setting it here means the initial tip appears once,
		// and later resumes go to the rating or pro tips instead.
		if (!isFirstTimeOver()){ // if this is first time run, show tip to help first steps
			showInitialTip();//notification
			
			Settings.setBooleanPref(C.PrefKey.FIRST_RUN_OVER, true, getBaseContext()); // set run finished
		} else {//else, roll further tips
			// At most one tip per resume. A shown rating suggestion skips the pro tip and also
			// skips incrementing its counter.
			if (!showRateSuggestionIfNeeded()) //show suggestion of rating if needed
				showGoProTipIfNeeded();//show tip to buy pro version

		}
		// Cleared before any service start so the next ACTION_TTS_INIT broadcast stores the
		// localized reading texts again and dismisses the wait dialog.
		engineLangInitialized = false; //force set of reading texts related with engine
		// When the service is not running it is started, and the wait dialog stays until
		// ACTION_TTS_INIT arrives. A running service gets no start and no dialog.
		if (!ReaderService.isRunning()){  //if service was not running when launching the app, try starting
			startService(new Intent(MainActivity.this, ReaderService.class));	
			// wait for init the engine or error - onreceive() will dismiss the dialog
			showWaitDialog(R.string.title_dialog_engine_init);
			setFeatureSwitchState(FEATURE_SMS, true);
		}
	}
	
	private void registerReceivers() {
		registerReceiver(onSpeechCompletedReceiver , new IntentFilter(Actions.SPEECH_COMPLETED));
		registerReceiver(engineInitReceiver, new IntentFilter(Actions.TTS_ENGINE_INIT));

		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	//if leaving main screen, stop listening to broadcasts and remove the waiting dialog
	@Override
	protected void onPause(){
		unregisterReceivers();

		// The receivers were just unregistered, so an init broadcast arriving while paused could
		// no longer dismiss this dialog. It is closed here instead, and onResume may show a new
		// one.
		dismissDialog(waitForEngineInitDialog);
		super.onPause();
	}
	
	private void unregisterReceivers() {
		unregisterReceiver(onSpeechCompletedReceiver);
		unregisterReceiver(engineInitReceiver);
		unregisterReceiver(screenOffReceiver);
	}

	//go to settings
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//read itemID to know which item was clicked
		switch (item.getItemId()) {
		case R.id.action_settings://settings
			startActivity(new Intent(MainActivity.this, Settings.class));
			break;

		default:
			break;
		}

		// Both branches reach super, so this method itself never reports the item as consumed.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	//set ui according to previous user settings
	private void setUIstate(){
		boolean shakeMode = inShakeMode();

		boolean reading = ReaderService.isReading();
		
		setIconActivated(Settings.getBooleanPref(C.PrefKey.OPTION_SMS_SENDER, true, this), imgButtonSender, textHeaderSender, R.drawable.icon_sender_active, R.drawable.icon_sender);
		setIconActivated(Settings.getBooleanPref(C.PrefKey.OPTION_SMS_TEXT, true, this), imgButtonText, textHeaderText, R.drawable.icon_text_active, R.drawable.icon_text);
		setIconActivated(Settings.getBooleanPref(C.PrefKey.OPTION_SMS_TIME, false, this), imgButtonTime, textHeaderTime, R.drawable.icon_time_active, R.drawable.icon_time);
		setIconActivated(Settings.getBooleanPref(C.PrefKey.OPTION_SMS_DATE, false, this), imgButtonDate, textHeaderDate, R.drawable.icon_date_active, R.drawable.icon_date);
		setIconActivated(Settings.getBooleanPref(C.PrefKey.OPTION_SMS_NUMBER, false, this), imgButtonNumber, textHeaderNumber, R.drawable.icon_number_active, R.drawable.icon_number);
		setIconActivated(Settings.getBooleanPref(C.PrefKey.REPEAT_ON_SHAKE, false, this), imgButtonRepeat, null, R.drawable.icon_repeat_active, R.drawable.icon_repeat);

		imgButtonModeShake.setImageResource(shakeMode ? R.drawable.mode_shake_active : R.drawable.mode_shake);
		imgButtonModeAuto.setImageResource(shakeMode ? R.drawable.mode_auto : R.drawable.mode_auto_active);

		rellayoutTimeout.setVisibility (shakeMode ? View.VISIBLE : View.INVISIBLE);
		textMode.setText(shakeMode?R.string.text_mode_shake: R.string.text_mode_auto);
		// The timeout preference is a string parsed as long. A non-numeric value throws
		// NumberFormatException here.
		textTimeout.setText(Utils.getSimpleDurationText(Long.parseLong(Settings.getStringPref (R.string.SHAKE_TIMEOUT,
				R.string.SHAKE_TIMEOUT_DEFAULT, getBaseContext())), getBaseContext()));
		
		toggleTest(!reading);
		setFeatureSwitchState(FEATURE_SMS, true);
	}



	private void fillMainMenu() {
		//options
		menuItemsLayout.addView(createMenuItem(R.string.text_menu_settings, R.drawable.menu_settings, 
				new View.OnClickListener() {
			public void onClick(View v) {
				toggleMainMenu();
				startActivity(new Intent(getBaseContext(), Settings.class));
			} 
		}));

		menuItemsLayout.addView(createMenuItem(R.string.text_menu_settings_tts, R.drawable.menu_tts_settings, 
				new View.OnClickListener() {
			public void onClick(View v) {
				toggleMainMenu();
				Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
			} 
		}));
		menuItemsLayout.addView(createMenuItem(R.string.text_menu_about, R.drawable.reader_logo_bw, 
				new View.OnClickListener() {
			public void onClick(View v) {
				toggleMainMenu();
				startActivity(new Intent(getBaseContext(), AboutActivity.class));
			} 
		}));
		
		View volumeItem = View.inflate(getBaseContext(), R.layout.menu_volume, null);
		final int maxVolume = audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
		// The default is half the music stream maximum. maxVolume/2 is integer division done
		// before rounding, so a maximum of 15 gives 7.
		final int currentReaderVolume = Settings.getIntPref(C.PrefKey.READER_VOLUME, Math.round(maxVolume/2), getBaseContext());
		
		menuItemsLayout.addView(volumeItem);
		textVolumeLevel=(TextView)volumeItem.findViewById(R.id.textVolumeLevel);
		volumeSeekBar = (SeekBar)volumeItem.findViewById(R.id.seekBarVolume);
		// The max is set before the progress so the stored volume is set against the stream's
		// range. Progress runs from 0 to maxVolume.
		volumeSeekBar.setMax(maxVolume);
		
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved, announced and applied only when the drag ends, not on each step. Flags 0
				// sets STREAM_MUSIC without showing the system volume UI.
				Settings.setIntPref(C.PrefKey.READER_VOLUME, seekBar.getProgress(), getBaseContext());
				ReaderService.readTest(getString(R.string.reading_volume) + " " + seekBar.getProgress(), getBaseContext());
				
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textVolumeLevel.setText(new StringBuilder().append(progress).append(" / ").append(maxVolume).toString());			
			}
		});
		
		// Called after the listener is attached so onProgressChanged writes the first label, e.g.
		// "7 / 15".
		volumeSeekBar.setProgress(currentReaderVolume);

	}

	/**
	 * Helper to create menu items
	 * 
	 * @param text
	 * @param icon
	 * @param clickListener
	 */
	private View createMenuItem(int text, int icon, View.OnClickListener clickListener) {
		View item = getLayoutInflater().inflate(R.layout.menu_item, null);
		((TextView) item.findViewById(R.id.menuItemText)).setText(text);
		((ImageView) item.findViewById(R.id.imageIcon)).setImageResource(icon);
		View itemLayout = item.findViewById(R.id.itemLayout);
		// The click listener goes on the inner itemLayout, not on the inflated root.
		itemLayout.setOnClickListener(clickListener);

		return item;
	}

	/**
	 * UI initialization
	 */
	protected void setUIElements() {
		//define variables to catch elements, to assign some action or modification later
		imgButtonSender=(ImageButton)findViewById(R.id.imgButtonSender);
		imgButtonNumber=(ImageButton)findViewById(R.id.imgButtonNumber);
		imgButtonText=(ImageButton)findViewById(R.id.imgButtonText);
		imgButtonTime=(ImageButton)findViewById(R.id.imgButtonTime);
		imgButtonDate=(ImageButton)findViewById(R.id.imgButtonDate);
		imgButtonModeShake=(ImageButton)findViewById(R.id.imgButtonShakeMode);
		imgButtonModeAuto=(ImageButton)findViewById(R.id.imgButtonAutoMode);
		imgButtonTest=(ImageButton)findViewById(R.id.imgButtonTest);
		imgButtonMenu=(ImageButton)findViewById(R.id.imgButtonLogo);
		imgButtonRepeat = (ImageButton)findViewById(R.id.imgButtonRepeat);
		imgButtonFeatureSwitch = (ImageButton)findViewById(R.id.imgButtonFeatureSwitch);

		textHeaderSender=(TextView)findViewById(R.id.textSender);
		textHeaderTime=(TextView)findViewById(R.id.textTime);
		textHeaderDate=(TextView)findViewById(R.id.textDate);
		textHeaderText=(TextView)findViewById(R.id.textMessage);
		textHeaderNumber=(TextView)findViewById(R.id.textNumber);

		textHeaderTest=(TextView)findViewById(R.id.textTest);
		textTimeout = (TextView)findViewById(R.id.textTimeout);
		textMode=(TextView)findViewById(R.id.textMode);
		
		textFeatureState = (TextView)findViewById(R.id.textFeatureState);
		
		rellayoutMainMenu = (RelativeLayout)findViewById(R.id.rellayout_menu_main);
		menuItemsLayout = (LinearLayout)findViewById(R.id.layout_menu_main);
		
		
		rellayoutTimeout=(RelativeLayout)findViewById(R.id.relLayoutTimeout);

	}

	/**
	 * UI initialization
	 */
	protected void setUIActions() {

		//set the behaviour of the mode(shake/auto)  ImageButton
		imgButtonModeShake.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {//click
				modeButtonClicked(true);
				if (isLayoutVisible(rellayoutMainMenu))
					toggleMainMenu();
			}
		});

		//set the behaviour of the mode(shake/auto)  ImageButton
		imgButtonModeAuto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {// click
				modeButtonClicked(false);
				if (isLayoutVisible(rellayoutMainMenu))
					toggleMainMenu();
			}
		});


		//set speech mode, the behavior of the button play to read the test message
		imgButtonTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {//click
				if (isLayoutVisible(rellayoutMainMenu))
					toggleMainMenu();
				
				// Ignores the tap while ReaderService reports a reading in progress, so a new test
				// is not started over it.
				if (!ReaderService.isReading())
					testSmsReading();
			}

		});

		imgButtonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMainMenu();
			}
		});	

		//  ImageButton Repeat
		imgButtonRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {//click
				boolean repeatOnShake = Settings.getBooleanPref(R.string.REPEAT_ON_SHAKE, getResources().getBoolean(R.bool.REPEAT_ON_SHAKE_DEFAULT), getBaseContext());
				// The icon is chosen from the value before toggling: a stored true shows the
				// inactive icon because it is about to become false.
				imgButtonRepeat.setImageResource(repeatOnShake? R.drawable.icon_repeat : R.drawable.icon_repeat_active); //change icon

				Settings.setBooleanPref(R.string.REPEAT_ON_SHAKE, !repeatOnShake, getBaseContext());
				if (!repeatOnShake) // repeat has just been activated 
					Toast.makeText(getBaseContext(), getString(R.string.toast_repat_active), Toast.LENGTH_SHORT).show();
			}	
		});

		imgButtonFeatureSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {//click
				// The new state is the opposite of whether the service is running now, not of the
				// stored SWITCH_SMS preference.
				toggleFeatureOnOff(FEATURE_SMS, !ReaderService.isRunning());
			}
		});

		// actions related with buttons of reading options 
		setOptionButtonAction(imgButtonSender,R.drawable.icon_sender,R.drawable.icon_sender_active, C.PrefKey.OPTION_SMS_SENDER, true, textHeaderSender);
		setOptionButtonAction(imgButtonNumber,R.drawable.icon_number,R.drawable.icon_number_active, C.PrefKey.OPTION_SMS_NUMBER, false, textHeaderNumber);
		setOptionButtonAction(imgButtonText,R.drawable.icon_text,R.drawable.icon_text_active, C.PrefKey.OPTION_SMS_TEXT, true, textHeaderText);
		setOptionButtonAction(imgButtonTime,R.drawable.icon_time,R.drawable.icon_time_active, C.PrefKey.OPTION_SMS_TIME, false, textHeaderTime);
		setOptionButtonAction(imgButtonDate,R.drawable.icon_date,R.drawable.icon_date_active, C.PrefKey.OPTION_SMS_DATE, false, textHeaderDate);

	}	

	


	/**
	 * 
	 * @param feature
	 * 			ID of the feature whose on/off switch has been clicked
	 * @param putOn
	 * 			true if switch going to ON, false if going to switch off
	 * @return
	 * 			putOn
	 */
	protected boolean toggleFeatureOnOff(int feature, boolean putOn) {
		// This is the key of the boolean extra the service receives. Only FEATURE_SMS assigns it.
		String extra = ""; // extra that identifies which feature is toggled, use when put into intent to start service

		switch (feature){
		case FEATURE_SMS:
			Settings.setBooleanPref(C.PrefKey.SWITCH_SMS, putOn, MainActivity.this);
			extra=Actions.Extras.SWITCH_SMS;		
			break;
		}
		
		// Only switching on waits for the engine. Switching off sends the command without a
		// dialog.
		if (putOn) {
			//make sure next engine init to set reading related texts
			engineLangInitialized = false;
			// wait for init the engine or error - onreceive() will dismiss the dialog
			showWaitDialog(R.string.title_dialog_engine_init);
		}

		startServiceWithExtra(extra, putOn);// start service with intent extra indicating which is the action commanded to the service related with a feature
		
		setFeatureSwitchState(feature, putOn);
		
		return putOn;
	}

	/**
	 * Changes feature ON OFF button caption and background according 
	 * to putOn
	 * 
	 * @param feature
	 * 			feature id
	 * @param putOn
	 * 			true if on, false if off
	 */
	protected void setFeatureSwitchState(int feature, boolean putOn) {

		imgButtonFeatureSwitch.setImageResource(putOn ? R.drawable.icon_feature_on : R.drawable.icon_feature_off);
		
		textFeatureState.setText(getString(R.string.text_sms_reading_state) + " " + (putOn? getString(R.string.text_on) : getString(R.string.text_off)));
	}

	/**
	 * Send command of stop or start the service
	 * @param extra
	 * 			identification of the feature 
	 * @param putOn
	 * 			true if to activate, false if to deactivate.
	 */
	protected void startServiceWithExtra(String extra, boolean putOn) {
		Intent intent = new Intent(MainActivity.this, ReaderService.class);
		intent.setAction(Actions.SWITCH_READER);
		intent.putExtra(extra, putOn);
		startService(intent);
	}

	/**
	 * 
	 * @param shake
	 * 		true if shake mode selected, false if auto
	 */
	private void modeButtonClicked(boolean shake){
		boolean inShakeMode = inShakeMode();

		//change mode only if click in other mode (not the current mode) 
		if (inShakeMode) {
			if (!shake){
				imgButtonModeShake.setImageResource(R.drawable.mode_shake);//change background and text color to show which mode is activate
				imgButtonModeAuto.setImageResource(R.drawable.mode_auto_active);

				textMode.setText(R.string.text_mode_auto);

				// In both branches !inShakeMode equals the requested mode.
				Settings.setBooleanPref(C.PrefKey.MODE_SHAKE, !inShakeMode, getBaseContext());

				rellayoutTimeout.setVisibility(View.INVISIBLE);	
			} 
		} else {
			if (shake){
				imgButtonModeShake.setImageResource(R.drawable.mode_shake_active);
				imgButtonModeAuto.setImageResource(R.drawable.mode_auto);
				textMode.setText(R.string.text_mode_shake);

				Settings.setBooleanPref(C.PrefKey.MODE_SHAKE, !inShakeMode, getBaseContext());
			
				rellayoutTimeout.setVisibility(View.VISIBLE);

				// Calibration opens only the first time shake mode is chosen. The flag is set
				// right after starting it, so it does not open again even if calibration is left
				// unfinished.
				if (!Settings.getBooleanPref(C.PrefKey.CALIBRATION_OVER, false, getBaseContext())) {//if this is the first time this mode is used, go to calibration
					goToCalibration();
					Settings.setBooleanPref(C.PrefKey.CALIBRATION_OVER, true, getBaseContext());
				}
			}
		}
	}


	private void toggleMainMenu() {

		// Only GONE counts as hidden. During the hide animation the layout stays VISIBLE until
		// onAnimationEnd, so a second call in that window starts another hide, not a show.
		final boolean show = rellayoutMainMenu.getVisibility() == View.GONE;

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				rellayoutMainMenu.setVisibility(View.GONE);
			}
		};

		TranslateAnimation anim ;
		if (show) {
			rellayoutMainMenu.setVisibility(View.VISIBLE);
			// Slides in from 1.5 of its own height above its place down to its place, over 300 ms.
			anim  = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.5f, Animation.RELATIVE_TO_SELF, 0.0f );
		} else {
			// Slides up by one full own height. Only this hide animation has the listener, which
			// sets GONE once it ends.
			anim  = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f );
			anim.setAnimationListener(listener);
		}
		anim.setDuration(300);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));

		rellayoutMainMenu.startAnimation( anim );

	}


	private boolean isLayoutVisible(View layout) {
		return (layout.getVisibility() == View.VISIBLE);
	}


	/**
	 * 
	 * @param putOn
	 * 			if on true, if off false
	 */
	private void toggleTest(boolean putOn){
		imgButtonTest.setImageResource(putOn?
				R.drawable.icon_playtest // drawable according to enabled 
				:R.drawable.icon_playtest_off); // or disabled
		textHeaderTest.setTextColor( // change color in text
				getResources().getColor(
						putOn? R.color.color_icon_header_emphasized : R.color.color_icon_header));
		imgButtonTest.setEnabled (putOn); // to set button enabled/disabled
	}

	/**
	 * Helper to set actions to a button of reading option (sender, time, date, etc
	 * @param imageButton
	 * 				button
	 * @param icon
	 * 				icon when not active
	 * @param activeIcon
	 * 				icon when activated
	 * @param prefKey
	 * 				preference key to store the status
	 * @param defaultValue
	 * 				value by default
	 * @param text
	 * 				text of the button (header)
	 */
	private void setOptionButtonAction(final ImageButton imageButton, 
			final int icon, final int activeIcon,  
			final String prefKey, final boolean defaultValue, final TextView text) {

		//Add animation to click
		final TranslateAnimation firstHalf = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f , Animation.RELATIVE_TO_SELF, -0.05f );
		final TranslateAnimation secondHalf  = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.05f, Animation.RELATIVE_TO_SELF, 0.0f );

		firstHalf.setDuration(50);
		secondHalf.setDuration(50);
		firstHalf.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {				
			}

			@Override
			public void onAnimationEnd(Animation arg0) {//when first half is over, call the second half
				imageButton.startAnimation(secondHalf);
			}
		});

		imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Two chained 50 ms animations move the button up by 5% of its height and back.
				// secondHalf is started from firstHalf's end listener.
				imageButton.startAnimation(firstHalf);

				if (isLayoutVisible(rellayoutMainMenu))
					toggleMainMenu();	

				// The icon is set from the negated value, and then the negated value is stored, so
				// the button shows the state just saved.
				boolean active = Settings.getBooleanPref(prefKey, defaultValue, getBaseContext()); //get preference

				setIconActivated(!active, imageButton, text, 
						activeIcon, icon);//change its aspect according with requested state

				Settings.setBooleanPref(prefKey, !active, getBaseContext());//toggle option

			}
		});
	}


	private void testSmsReading() {

		String testMessage = Talker.getMessageTextToSpeak(getString(R.string.text_test_sender), getString(R.string.text_test_number), System.currentTimeMillis(),
				Settings.getStringPref(R.string.text_test_message, R.string.text_test_message, getBaseContext()), getBaseContext());

		// Parsed with Integer.parseInt, so a stored value above Integer.MAX_VALUE throws here even
		// though setUIstate's Long.parseLong accepts it.
		long timeoutMilis = Integer.parseInt(Settings.getStringPref(R.string.SHAKE_TIMEOUT, getString(R.string.SHAKE_TIMEOUT_DEFAULT), this));

		// In shake mode the test message is only handed over by broadcast, to be read on shake. In
		// auto mode it is read at once.
		if (inShakeMode()) {
			String text = getString(R.string.text_test_shake) +" ("+getString(R.string.text_test_timeout) +" " + Utils.getDurationText(timeoutMilis, false, getBaseContext(), false) +")";
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			toast.show();

			Intent broadcastTestIntent = new Intent(Actions.TEST_REQUEST);
			broadcastTestIntent.putExtra(Actions.Extras.TEST_MESSAGE_TEXT, testMessage);
			sendBroadcast(broadcastTestIntent);
		} else {
			ReaderService.readTest(testMessage, getBaseContext());
		}

		// The test button stays disabled until the SPEECH_COMPLETED broadcast calls
		// toggleTest(true).
		toggleTest(false);

	}
	
	/**
	 * Sets the icon and header to identify some option as selected/deselected
	 * @param activate
	 * @param iconButton
	 * @param iconHeader
	 * @param activeIcon
	 * @param inactiveIcon
	 */
	private void setIconActivated (boolean activate, ImageButton iconButton, TextView iconHeader, int activeIcon, int inactiveIcon){

		iconButton.setImageResource(activate ? activeIcon : inactiveIcon);

		// A null header is allowed. The repeat button has no header text.
		if (iconHeader!=null)
			iconHeader.setTextColor (activate ? getResources().getColor(R.color.color_icon_header_emphasized) :  getResources().getColor(R.color.color_icon_header));
	}

	private boolean inShakeMode() {
		return Settings.getBooleanPref(C.PrefKey.MODE_SHAKE, false, this);
	}

	@Override
	public void onReceiveIntent(Intent intent) {
		if (intent.getAction() != null &&  intent.getAction().equals(Actions.SPEECH_COMPLETED)){
			toggleTest(true);	
		} else if (intent.getAction() != null &&  intent.getAction().equals(Actions.TTS_ENGINE_INIT)){
			
			String currentLang = intent.getStringExtra(Actions.Extras.TTS_LANGUAGE_CODE);
			// The language from the latest init broadcast is stored even when the block below is
			// skipped.
			this.currentLang = currentLang;
			boolean init =intent.getBooleanExtra(Actions.Extras.TTS_ENGINE_INIT_RESULT, false);
			// Only the first init broadcast after the flag is cleared localizes the texts and
			// dismisses the dialog. The flag then takes the init result, so after a failed init it
			// stays false and the next broadcast runs this block again.
			if (!engineLangInitialized){
				setLocalizedReadingTexts(currentLang); // set speech-related texts localized, if not already done
				dismissDialog(waitForEngineInitDialog); // remove dialog
				this.engineLangInitialized=init;
				toggleTest(init); 
 			}
			
			
			// This runs for every init broadcast, not only the first, so each failed init shows
			// its own alert.
			if (!init) // if not initialized correctly, show error
				Utils.showSimpleAlertDialog(this, getString(R.string.text_tts_init_failed), getString(R.string.button_ok));
			else if (!isFirstTimeOver()) {// if first run and correctly init, set that run has finished
				Settings.setBooleanPref(R.string.FIRST_START_OVER, true, this);
			}
			
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			// dismiss the progress dialog waiting for engine init
			dismissDialog(waitForEngineInitDialog);
		} 
	}


	private void goToCalibration() {
		Intent calibrationIntent = new Intent(getBaseContext(), CalibrationActivity.class);
		calibrationIntent.setAction(Actions.WELCOME);
		startActivity(calibrationIntent);
	}


	private void showInitialTip() {
		Utils.showSimpleAlertDialog(MainActivity.this, getString(R.string.text_dialog_initial_tip), getString(R.string.button_ok), getString(R.string.text_dialog_initial_title));

	}


	private boolean showRateSuggestionIfNeeded() {
		if (Utils.isNeedToAskRating(this)) {
			Utils.showRateSuggestion(this);		
			return true;
		}

		return false;

	}


	private void showGoProTipIfNeeded() {
		// do not show the tip if user accepted the pro version
		if (Settings.getBooleanPref(C.PrefKey.GOPRO_ACCEPTED, false, getBaseContext()))
			return;

		// The counter grows on every resume after the first run that shows no rating suggestion
		// while the pro offer is not accepted. Counts 1 to 6 show nothing; from 7 on the tip shows
		// on each such resume.
		int instances = Settings.getIntPref(C.PrefKey.APP_STARTS_RECURR_GOPRO, 0, getBaseContext());
		instances ++;

		Settings.setIntPref(C.PrefKey.APP_STARTS_RECURR_GOPRO, instances, getBaseContext());		

		if (instances >= C.DefValue.APP_START_COUNT_FOR_GOPRO_TIP) 
			Utils.showGoProTip(this);

	}

	private void setDefaultOptions() {
		// set default values
		Settings.setBooleanPref(C.PrefKey.OPTION_SMS_DATE, false, this);
		Settings.setBooleanPref(C.PrefKey.OPTION_SMS_SENDER, true, this);
		Settings.setBooleanPref(C.PrefKey.OPTION_SMS_TIME, false, this);	
		Settings.setBooleanPref(C.PrefKey.OPTION_SMS_TEXT, true, this);
		Settings.setBooleanPref(C.PrefKey.OPTION_SMS_NUMBER, false, this);	
		Settings.setBooleanPref(C.PrefKey.REPEAT_ON_SHAKE, false, this);

		Settings.setStringPref(R.string.SPEECH_PITCH, getString(R.string.SPEECH_PITCH_DEFAULT), this);
		Settings.setStringPref(R.string.SPEECH_RATE, getString(R.string.SPEECH_RATE_DEFAULT), this);
	}
	
	/**
	 * Builds a separate Resources with the engine's locale so these phrases are taken in the
	 * engine's language, whatever the UI language is. They are stored as preferences for later
	 * reading.
	 */
	private void setLocalizedReadingTexts(String language) {
		String localizedText="";
		Configuration conf = new Configuration(getResources().getConfiguration());

		if (language!=null){
			// 3-letter codes are looked up in Utils.localeMap. Any other non-null code becomes a
			// Locale directly.
			if (language.length()==3) // if engine language is 3 letter code, it may not be any of localized languages... 				
				conf.locale = Utils.localeMap.get(language); // ...so look for equivalent to use corresponding localization
			else // otherwise 2 letters format is ok
				conf.locale= new Locale(language); // so make new locale with language
				
		} else
			conf.locale = Locale.getDefault(); //in case of no language, take system default

		Resources resources = createConfigurationContext(conf).getResources();

		localizedText = resources.getString(R.string.reading_new_message);
		Settings.setStringPref(R.string.READING_NEW_MESSAGE, localizedText, getBaseContext());
		localizedText = resources.getString(R.string.reading_time_preposition);
		Settings.setStringPref(R.string.READING_TIME_PREPOSITION, localizedText, getBaseContext());
		localizedText = resources.getString(R.string.reading_date_preposition);
		Settings.setStringPref(R.string.READING_DATE_PREPOSITION, localizedText, getBaseContext());
		localizedText = resources.getString(R.string.reading_sender_preposition);
		Settings.setStringPref(R.string.READING_SENDER_PREPOSITION, localizedText, getBaseContext());

	}
	
	protected void showWaitDialog(int title) {

		LayoutInflater inflater = getLayoutInflater();
		View pbar = inflater.inflate(R.layout.progressbar, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(title)
		.setView(pbar)
		.setMessage("");
		// Each call creates a new dialog and replaces this field. dismissDialog only acts on the
		// one stored last.
		waitForEngineInitDialog = builder.create();

		waitForEngineInitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling the wait, e.g. with Back, closes the activity.
				finish(); //leave if user cancels waiting
			}
		});

		waitForEngineInitDialog.show();
	}
	
	private boolean isFirstTimeOver() {
		return Settings.getBooleanPref(C.PrefKey.FIRST_RUN_OVER, false, this);
	}
	
	
	private void dismissDialog(AlertDialog dialog){
		// The field is null before the first showWaitDialog call, and onPause and the screen-off
		// branch call this before any dialog may exist.
		if (dialog!=null && dialog.isShowing())
			dialog.dismiss();
	}
}
