/*
 * Checks push handling against the in-memory Sns held by Launch.host. MessageReceivingService must
 * register an endpoint, keep its ARN under saved_endpoint_arn in the default preferences, and
 * subscribe it. It must also repair the endpoint when its token or Enabled attribute drifts, or
 * when the endpoint is gone. A broadcast with the RECEIVE action for this package must be posted
 * as notification 1337, opening MainActivity.
 */
package com.welrimex.jointlocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cynetix.framework.MessageReceivingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.Sns;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Sns sns;
	SharedPreferences prefs;

	@Before
	public void clearSns() throws Exception {
		Launch.setUpHost(false);
		sns = Launch.host.sns;
		// Emptying the maps means the sizes and contents asserted below count only this test's
		// requests.
		sns.endpoints.clear();
		sns.subscriptions.clear();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Creates the service again, waits for its registration, and returns the kept ARN. */
	String register() throws Exception {
		// Creating the service starts registration; Launch.await then polls until the counter
		// Launch.backgroundTasks reads zero, before the kept ARN is read.
		Robolectric.buildService(MessageReceivingService.class).create();
		assertTrue(Launch.await(() -> Launch.backgroundTasks.get() == 0));
		return prefs.getString("saved_endpoint_arn", null);
	}

	@Test
	public void registersAnEndpointAndKeepsItCurrent() throws Exception {
		// Launching alone registers: the ARN is already kept afterwards.
		Launch.launch();
		String arn = prefs.getString("saved_endpoint_arn", null);
		assertNotNull(arn);
		assertEquals(1, sns.endpoints.size());
		// Two subscriptions both point at the one endpoint, so their values print as [arn, arn].
		assertEquals("[" + arn + ", " + arn + "]", sns.subscriptions.values().toString());
		Map<String, String> endpoint = sns.endpoints.get(arn);
		// The registered token is kept to compare against after it is tampered with.
		String token = endpoint.get("Token");

		// reused
		assertEquals(arn, register());
		assertEquals(1, sns.endpoints.size());

		// a changed token, then a disabled endpoint, is updated
		endpoint.put("Token", "stale");
		// The ARN stays the same and the service writes the real token back over "stale".
		assertEquals(arn, register());
		assertEquals(token, endpoint.get("Token"));
		endpoint.put("Enabled", "false");
		assertEquals(arn, register());
		assertEquals("true", endpoint.get("Enabled"));

		// deleted on the server: created again
		sns.endpoints.clear();
		String recreated = register();
		// The old ARN no longer exists, so a new endpoint is made carrying the same token.
		assertNotEquals(arn, recreated);
		assertEquals(token, sns.endpoints.get(recreated).get("Token"));

		// nothing kept, and the token is held by an endpoint with other attributes: that one is used
		prefs.edit().clear().commit();
		sns.endpoints.get(recreated).put("Enabled", "false");
		// With no kept ARN, the service asks to create an endpoint. Sns refuses, because the
		// token's endpoint has Enabled false. The service must then adopt that ARN and re-enable
		// it rather than add a second endpoint.
		assertEquals(recreated, register());
		assertEquals(1, sns.endpoints.size());
		assertEquals("true", sns.endpoints.get(recreated).get("Enabled"));
	}

	@Test
	public void aPushMessageIsPostedAsANotification() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The title and message extras become the notification's title and text.
		send(message().putExtra("title", "Hello").putExtra("message", "A new lesson"));
		Notification notification = shadowOf(manager).getNotification(1337);
		assertEquals("Hello", shadowOf(notification).getContentTitle());
		assertEquals("A new lesson", shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// With only a default extra, the app name is used as the title.
		send(message().putExtra("default", "Only text"));
		notification = shadowOf(manager).getNotification(1337);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Only text", shadowOf(notification).getContentText());

		// Cancelling first means a count of zero proves that a title without text posts nothing.
		manager.cancelAll();
		send(message().putExtra("title", "No text"));
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	static void send(Intent message) {
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		// Idling the main looper delivers the broadcast to its receiver before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent message() {
		// The action used for a received cloud message, with the package as its category.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.welrimex.jointlocks");
	}
}
