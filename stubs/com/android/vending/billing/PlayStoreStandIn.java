package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play Store's billing service, which is not rebuilt here. It sells the
 * products the host gives it at their prices and answers unpaid: it owns nothing, and its purchase
 * screen comes back cancelled. Only a test's own call (payNextPurchase) makes the screen hand back
 * a purchase, which it then owns; the signature it gives is no signature of the data, so it never
 * verifies.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	final Context mContext;
	final Map<String, String> mPrices = new LinkedHashMap<String, String>();
	// sku -> purchase JSON
	final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	boolean mPayNext = false;

	public PlayStoreStandIn(Context context) {
		mContext = context;
	}

	public void addProduct(String sku, String price) {
		mPrices.put(sku, price);
	}

	/** For tests only: the next purchase screen comes back paid. */
	public void payNextPurchase() {
		mPayNext = true;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				if (mPrices.containsKey(sku))
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", mPrices.get(sku)).toString());
		} catch (JSONException e) {
			return response(6);
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mPrices.containsKey(sku))
			return response(4); // item unavailable
		if (mOwned.containsKey(sku))
			return response(7); // already owned
		Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku).putExtra("packageName", packageName);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	/**
	 * The purchase screen for a BUY_INTENT's intent: its result code, and the data it hands back
	 * when paid.
	 */
	public Object[] purchaseScreen(Intent screen) throws JSONException {
		if (!mPayNext)
			return new Object[] { Activity.RESULT_CANCELED, null };
		mPayNext = false;
		String sku = screen.getStringExtra("sku");
		String json = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("packageName", screen.getStringExtra("packageName"))
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", UUID.randomUUID().toString()).toString();
		mOwned.put(sku, json);
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature(json));
		return new Object[] { Activity.RESULT_OK, data };
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> signatures = new ArrayList<String>();
		for (String json : mOwned.values())
			signatures.add(signature(json));
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> owned : mOwned.entrySet())
			if (owned.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				mOwned.remove(owned.getKey());
				return 0;
			}
		return 8; // item not owned
	}

	// Not a signature: the store's private key is not here.
	static String signature(String json) {
		return Base64.encodeToString(("unsigned " + json.length()).getBytes(), Base64.NO_WRAP);
	}

	static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
