package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the Google Cloud Messaging client, which the registry doesn't serve and whose
 * service can't be reached from here. register gives a registration id computed from the sender
 * ids and the app's package, so one app and sender always get the same token.
 */
public class GoogleCloudMessaging {
	final Context mContext;

	GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || TextUtils.isEmpty(senderIds[0]))
			throw new IOException("INVALID_SENDER");
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((TextUtils.join(",", senderIds) + "/" + mContext.getPackageName()).getBytes("UTF-8"));
			return "APA91" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
