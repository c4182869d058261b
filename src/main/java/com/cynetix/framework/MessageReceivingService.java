/*
 * Runs as a started Android service that, on creation, registers the device with Google Cloud
 * Messaging and passes the resulting token to AmazonHandler for SNS registration and topic
 * subscription. The blocking network work runs on an AsyncTask thread. Two static helpers turn a
 * received message bundle into a system notification that opens MainActivity.
 */
package com.cynetix.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welrimex.jointlocks.MainActivity;
import com.welrimex.jointlocks.R;

import java.io.IOException;

public class MessageReceivingService extends Service {

	private GoogleCloudMessaging gcm;
	/**
	 * Static, so it stays null until the service has been created at least once.
	 */
	public static SharedPreferences savedValues;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		savedValues = this.getSharedPreferences("PreferencesFile",MODE_PRIVATE); 
		// On newer platform versions the same file is reopened in multi-process mode, replacing
		// the handle obtained above.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			savedValues = this.getSharedPreferences("PreferencesFile",MODE_MULTI_PROCESS);				
		}
		
	    gcm = GoogleCloudMessaging.getInstance(getBaseContext());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		// The flag is absent on the first creation, so it reads as true and is then saved as
		// false.
		if(prefs.getBoolean("First Launch", true))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("First Launch", false);
			editor.apply();
		}
		
		register();
	}
	
	protected static void postMessageNotification(Bundle extras, Context context)
	{
		// The title falls back to the app name; the text falls back to the "default" extra, and if
		// neither text key is present no notification is posted.
		String[] msg = { extras.getString("title"), extras.getString("message") };
		if(msg[1]==null){
			
			msg[1]=extras.getString("default");
		}
		if(msg[1]!=null)
		{
			if(msg[0]==null)
				msg[0] = context.getResources().getString(R.string.app_name);			
			Intent mainIntent = new Intent(context, MainActivity.class);
			postNotification(mainIntent,context,msg[0],msg[1]);
		}
	}
	
	protected static void postNotification(Intent intentAction, Context context,String title,String text)
	{
		NotificationManager notificationManager;
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so only the
		// newest notification's intent stays valid.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentAction, PendingIntent.FLAG_CANCEL_CURRENT);		
	
		Notification notification  = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_logo).setContentTitle(title).setContentText(text).setContentIntent(pIntent).setAutoCancel(true).getNotification();
		
		// Posting under a fixed id replaces the previous notification instead of adding another.
		notificationManager.notify(1337, notification);
	}
	
	
	
	private void register() 
	{
		final Context context = getApplicationContext();	
		// gcm.register and the SNS calls block, so they run here rather than on the main thread.
		new AsyncTask<Object, Object, Object>() 
		{
			@Override
			protected Object doInBackground(Object... params) 
			{
				try 
				{
					// Register with GCM, then register the token with Amazon SNS
					Resources resources = getResources();
					String registrationId = gcm.register(resources.getString(R.string.project_number));
					Log.i("registrationId", registrationId);
					AmazonHandler amazonHandler = new AmazonHandler(context,
							resources.getString(R.string.aws_acess_key),
							resources.getString(R.string.aws_secret_key),
							resources.getString(R.string.aws_sns_application_arn),
							resources.getStringArray(R.array.aws_sns_topic_arn));
					amazonHandler.registerWithSNS(registrationId);
				} 
				catch (IOException ex) 
				{
					// Only IOException is caught; registration is attempted again the next time
					// the service is created.
					Log.i("Registration Error", ex.getMessage());
				}
				return true;
			}
		}.execute(null, null, null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only as a started service.
		return null;
	}

	

}
