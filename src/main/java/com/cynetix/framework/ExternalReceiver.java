package com.cynetix.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands their extras to
 * MessageReceivingService, which posts them as a notification.
 */
public class ExternalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getExtras() != null)
			MessageReceivingService.postMessageNotification(intent.getExtras(), context);
	}
}
