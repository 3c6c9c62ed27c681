/*
 * Drives a home-screen toggle for ReaderService. Each redraw sets the on or off image, label and
 * colour, and wires the button to broadcast back to this class with the opposite action. onReceive
 * handles those actions by starting or stopping the service and redrawing every instance of the
 * widget. When the drawn state differs from the last one, a status notification is posted and a
 * timer cancels it two seconds later.
 */
package com.ixrino.reader.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.RemoteViews;

import com.ixrino.reader.R;
import com.ixrino.reader.activity.MainActivity;
import com.ixrino.reader.bo.Actions;
import com.ixrino.reader.service.ReaderService;

public class MainSwitchWidget extends AppWidgetProvider{

	private static final String LOG_TAG = "com.ixrino.readpro.widget.MainSwitchWidget";

	/**
	 * Static so the last drawn state outlives any one provider object; updateWidgets compares
	 * against it to notify only on a change.
	 */
	private static boolean lastState = false;
	/**
	 * Assigned in showStatusNotification and read later by the timer in waitAndRemoveNotification.
	 */
	private NotificationManager notifManager;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){

		// Periodic updates take the state from the service itself rather than from lastState.
		updateWidgets(appWidgetManager, context, appWidgetIds, ReaderService.isRunning());

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void updateWidgets(AppWidgetManager appWidgetManager, Context context, int[] appWidgetIds, boolean switchOn) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main_switch);

		views.setImageViewResource(R.id.imgButtonWidgetSwitch, (switchOn)?R.drawable.widget_reader_on:R.drawable.widget_reader_off);
		views.setTextViewText(R.id.textWidgetState, (switchOn)?"Reader ON":"Reader OFF");
		views.setTextColor(R.id.textWidgetState, (switchOn)?
				context.getResources().getColor(android.R.color.white):
				context.getResources().getColor(android.R.color.darker_gray));

		// Targets this class so a tap comes back to onReceive; the action is the opposite of the
		// drawn state, so each tap toggles.
		Intent intent = new Intent(context, getClass());
		intent.setAction((switchOn)?Actions.SWITCH_WIDGET_OFF:Actions.SWITCH_WIDGET_ON);
		views.setOnClickPendingIntent(R.id.imgButtonWidgetSwitch, PendingIntent.getBroadcast(context, 0, intent, 0));

		appWidgetManager.updateAppWidget(appWidgetIds, views);

		// True only when the state changed, e.g. lastState false and switchOn true; redrawing the
		// same state posts nothing.
		if(!lastState && switchOn || lastState && !switchOn){
			showStatusNotification(context, switchOn, null);
		}
		lastState = switchOn;
	}

	@Override
	public void onReceive(Context context, Intent intent){

		final AppWidgetManager mgr = AppWidgetManager.getInstance(context);  
		final ComponentName cn = new ComponentName(context, MainSwitchWidget.class);  
		// IDs of every placed instance, so all copies are redrawn, not only the tapped one.
		int[] appWidgetIds = mgr.getAppWidgetIds(cn);

		String action = intent.getAction();

		if(action != null){
			if(action.equals(Actions.SWITCH_WIDGET_ON)){
				if(!ReaderService.isRunning()){
					context.startService(new Intent(context, ReaderService.class));
				}
				// Draws the requested state directly instead of asking isRunning again.
				updateWidgets(mgr, context, appWidgetIds, true);
			}
			else if(action.equals(Actions.SWITCH_WIDGET_OFF)){
				// The widgets are redrawn as off before the service is stopped.
				updateWidgets(mgr, context, appWidgetIds, false);
				if(ReaderService.isRunning()){
					context.stopService(new Intent(context, ReaderService.class));
				}
			}
		}

		super.onReceive(context, intent);
	}

	private void showStatusNotification(Context ctx, boolean activated, String message) {

		Intent notificationIntent = new Intent(ctx, MainActivity.class);
		PendingIntent intent = PendingIntent.getActivity(ctx, 0, notificationIntent, 64);

		String ticker = "";
		if(activated){
			ticker = ctx.getString(R.string.notif_reader_started);
		}else{
			ticker = ctx.getString(R.string.notif_reader_stopped);
		}

		Notification notification = new Notification(R.drawable.notif_default, ticker, System.currentTimeMillis()); 
		notification.setLatestEventInfo(ctx, ticker, ticker, intent);

		int notificationStatusCode = 108108;

		// The timer starts before notifManager is assigned below; this works because onFinish runs
		// two seconds later, after the assignment.
		waitAndRemoveNotification();

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.notify(notificationStatusCode, notification);
	}

	private void waitAndRemoveNotification() {
		// Cancels the status notification after two seconds
		CountDownTimer removeNotifTimer = new CountDownTimer(2000, 2000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				// Same id that showStatusNotification passes to notify, so this removes that
				// status notification.
				notifManager.cancel(108108);
			}

		};

		removeNotifTimer.start();
	}

}
