/*
 * Wraps Google Play's in-app billing binder service. startSetup binds the service and reports
 * whether in-app billing is supported. launchPurchaseFlow opens the purchase screen, and
 * handleActivityResult finishes that flow. queryInventoryAsync and consumeAsync make their remote
 * calls on a new thread and post the outcome to the main looper through mHandler. The synchronized
 * flag methods keep mAsyncInProgress so that only one operation runs at a time; starting a second
 * one throws IllegalStateException. The other operations call mService directly, so setup must
 * have connected before any of them runs.
 */
package com.cynetix.framework.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3) through its binder interface. Queries
 * and consumption run on a background thread; every operation reports on the UI thread, and only
 * one runs at a time. Each purchase is verified against the app's Base64 X.509 public key before
 * it is reported or listed.
 */
public class IabHelper 
{
	/**
	 * Codes the service itself returns; IabResult.isSuccess treats only 0 as success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// The helper's own codes, for what goes wrong on this side of the service.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Every service call passes this version; setup asks isBillingSupported about it for the
	 * "inapp" item type.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so the worker threads' results reach the listeners on the UI
	 * thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Read and written only through the synchronized methods below; mAsyncOperation names the
	 * running operation for the exception message.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";
	/**
	 * Set only once the purchase screen has actually been launched; handleActivityResult needs
	 * both to match before it accepts a result.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context is kept, so the helper holds no Activity, and bindService and
		// unbindService use the same context.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * Binds the store's billing service. Without a store that answers the bind intent, setup fails
	 * at once as billing unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// setPackage limits the bind to the store's package; if nothing there answers the intent,
		// there is nothing to bind.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty())
		{
			// Reported synchronously, before startSetup returns; mServiceConn stays null, so
			// dispose then unbinds nothing.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays "unavailable" if asInterface gives no service.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Setup finished: " + response);
				// Any code other than 0, including the -1001 from a binder failure, reaches the
				// listener as a failed setup.
				listener.onIabSetupFinished(new IabResult(response, "Setup of in-app billing."));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				// Left null until the system reconnects, which runs onServiceConnected again.
				mService = null;
			}
		};
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose()
	{
		// Unbinds only if startSetup actually bound. Clearing mPurchaseListener makes a late
		// handleActivityResult return false.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public synchronized boolean isAsyncInProgress()
	{
		return mAsyncInProgress;
	}

	synchronized void flagStartAsync(String operation)
	{
		// For example, calling consumeAsync while "refresh inventory" runs throws, and the message
		// names both operations.
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	/**
	 * Every operation calls this before it invokes or posts its listener, so the listener may
	 * start the next operation without tripping flagStartAsync.
	 */
	synchronized void flagEndAsync()
	{
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/**
	 * Opens the store's purchase screen for sku; the outcome comes through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		// The flag is set before the remote call. Each failure path clears it at the end; the
		// success path leaves it set until handleActivityResult.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try
		{
			// The last argument is the developer payload, sent empty.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The result comes back through the activity's onActivityResult with this request
				// code, and the activity must hand it to handleActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		}
		catch (SendIntentException e)
		{
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// On failure, the listener and flag are cleared before reporting, so the listener can
		// retry straight away.
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the purchase screen's result. Returns false for results of other requests.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A second delivery, or one that arrives after dispose, finds mPurchaseListener null and
		// is not taken.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so the listener can start a consume or a query.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// A missing RESPONSE_CODE counts as OK, as getResponseCode does; a null data still fails
		// at the second check below.
		int response = (data == null) ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
		// The checks run in order. RESULT_CANCELED gives -1005 whatever the data holds. Any other
		// non-OK result, or no data, gives -1006. Next comes the store's own error code. Only then
		// is the purchase parsed.
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		else if (resultCode != Activity.RESULT_OK || data == null)
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		else if (response != BILLING_RESPONSE_RESULT_OK)
			result = new IabResult(response, "Problem purchasing item.");
		else
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try
			{
				// A missing purchase string is parsed as "", which JSONObject rejects with a
				// JSONException, so it becomes -1002.
				purchase = new Purchase(purchaseData == null ? "" : purchaseData);
				// When the signature check fails, the parsed purchase still goes to the listener,
				// paired with IABHELPER_VERIFICATION_FAILED.
				if (verifyPurchase(purchaseData, signature))
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				else
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
			}
			catch (JSONException e)
			{
				purchase = null;
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		// Owned purchases only; no product details are fetched.
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Lists the verified purchases the user owns and, when querySkuDetails is set, the details of
	 * those and of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// The flag is set on the caller's thread before the worker starts, so a second call made
		// in between already throws.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable()
		{
			public void run()
			{
				Inventory inv = new Inventory();
				int response;
				try
				{
					// Product details are asked for only after the purchase query returned 0.
					response = queryPurchases(inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inv, moreSkus);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				catch (JSONException e)
				{
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory refresh.");
				// The listener gets no inventory on any failure, even if some purchases were
				// already read.
				final Inventory inventory = result.isSuccess() ? inv : null;
				flagEndAsync();
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through the owned purchases with the continuation token. At index i, the signature
	 * list holds the signature of the data list's entry i. Purchases are keyed by productId, so a
	 * later entry with the same product replaces an earlier one.
	 */
	int queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		String continueToken = null;
		do
		{
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchaseData.size(); i++)
			{
				// An entry that fails verification is logged and left out, but the query still
				// succeeds.
				if (verifyPurchase(purchaseData.get(i), signatures.get(i)))
				{
					Purchase purchase = new Purchase(purchaseData.get(i));
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
				else
					logDebug("Owned purchase not verified, left out: " + purchaseData.get(i));
			}
			// A null or empty token ends the loop.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException
	{
		// Builds the ids from the owned purchases plus moreSkus, without duplicates. For example,
		// owned {lesson_2} with moreSkus [lesson_2, lesson_3] gives [lesson_2, lesson_3].
		ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null)
			for (String sku : moreSkus)
				if (!skus.contains(sku))
					skus.add(sku);
		// With no ids at all, the service is not called.
		if (skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponseCode(details);
		// With no DETAILS_LIST, the store's error code is returned if it sent one; otherwise the
		// result is -1002.
		if (!details.containsKey("DETAILS_LIST"))
			return (response != BILLING_RESPONSE_RESULT_OK) ? response : IABHELPER_BAD_RESPONSE;
		// Ids the store does not list simply get no entry, so hasDetails returns false for them.
		for (String json : details.getStringArrayList("DETAILS_LIST"))
		{
			SkuDetails d = new SkuDetails(json);
			inv.mSkuMap.put(d.mSku, d);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
	{
		consumeAsyncInternal(purchases, null, listener);
	}

	/**
	 * Each public overload passes exactly one of the two listeners. Purchases are consumed one
	 * after another, and a failure does not stop the rest. Results are index-aligned with
	 * purchases, so the single listener gets element 0 of each list.
	 */
	void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener)
	{
		flagStartAsync("consume");
		new Thread(new Runnable()
		{
			public void run()
			{
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases)
				{
					int response;
					try
					{
						// Consumption identifies the purchase by its purchase token alone.
						response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					}
					catch (RemoteException e)
					{
						response = IABHELPER_REMOTE_EXCEPTION;
					}
					results.add(new IabResult(response, "Consume of " + purchase.getSku()));
				}
				// The flag is cleared on the worker before posting, so a listener that starts
				// another operation is not refused.
				flagEndAsync();
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (singleListener != null)
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						if (multiListener != null)
							multiListener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the app's key.
	 * A key that doesn't parse, or an empty or wrong signature, is not verified.
	 */
	boolean verifyPurchase(String signedData, String signature)
	{
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64))
			return false;
		try
		{
			// The key is decoded and parsed again on every call, from Base64 X.509 (DER) bytes.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// String.getBytes uses the platform default charset, which is UTF-8 on Android.
			sig.update(signedData.getBytes());
			// A signature that is not valid Base64 makes decode throw, which the catch below turns
			// into false.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	// The store may give the code as an Integer or a Long; none at all means OK.
	static int getResponseCode(Bundle b)
	{
		Object o = (b == null) ? null : b.get("RESPONSE_CODE");
		return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	void logDebug(String msg)
	{
		// Logs only after enableDebugLogging(true).
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}
