/*
 * Wraps an IabHelper so that MainActivity can list products, read prices, buy items and restore
 * earlier purchases. Each product id is registered with a flag marking it as unique or consumable.
 * After init finishes setup, past purchases are restored: unique ones are reported as Restored
 * directly, and consumable ones are consumed first and reported only when consumption succeeds.
 * New purchases follow the same split, with consumables reported after they are consumed. Every
 * outcome goes back through MainActivity.onTransactionComplete, and product details go back
 * through onInAppDetailsFetched.
 */
package com.cynetix.framework;

import android.content.Intent;

import com.cynetix.framework.util.IabHelper;
import com.cynetix.framework.util.IabResult;
import com.cynetix.framework.util.Inventory;
import com.cynetix.framework.util.Purchase;
import com.cynetix.framework.util.SkuDetails;
import com.welrimex.jointlocks.MainActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class InAppBillingV3 
{
	// The helper object
	private IabHelper mHelper;
	/**
	 * Receives every transaction and product-details callback, and is also the activity used to
	 * launch the purchase flow.
	 */
	private MainActivity mActivity;
	private String mKey;
		
	/**
	 * Last inventory from a successful query; null until one completes.
	 */
	private Inventory mInventory;
	/**
	 * Becomes true only in the setup callback, after setup succeeds.
	 */
	private boolean mInitialized;
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

	/**
	 * Passed to launchPurchaseFlow; onActivityResult hands every result to the helper regardless
	 * of code.
	 */
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	
	/**
	 * Ids in the order they were added; adding the same id twice lists it twice.
	 */
	private List<String>mProductIds;
	/**
	 * A SKU missing from this table is treated as consumable; for a duplicate id, the last flag
	 * given wins.
	 */
	private Hashtable<String, Boolean>mProductUniqueness;

	public InAppBillingV3(String key, MainActivity activity)
	{
		mActivity = activity;
		mKey = key;
		mHelper = null;
		mInventory = null;
		mConsumeFinishedListener = null;
		mPurchaseFinishedListener = null;
		mGotInventoryListener = null;
		mInitialized = false;
		mProductIds = new LinkedList<String>();
		mProductUniqueness = new Hashtable<String, Boolean>();
	}
	
	/**
	 * Setup is asynchronous, so buy requests made before its callback succeeds are answered with
	 * NotReady.
	 */
	public void init()
	{
        // Create the helper, passing it our activity and the key
        mHelper = new IabHelper(mActivity, mKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);
        
		// Callback for transaction finished
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
        {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
            {
                // A null purchase is reported under an empty SKU.
                String sku = (purchase == null) ? "" : purchase.getSku();

            	if (result.isFailure())
            	{
            		int resultCode = result.getResponse();
            		// Failures with response codes 1 and -1005 produce no callback at all; every
            		// other failure code is reported as Failed.
            		switch (resultCode)
            		{
            		case 1:
            		case -1005:// cancellations are not reported as failures
            			break;
            		default:
	            		mActivity.onTransactionComplete(sku, MainActivity.TransactionState.Failed);
            		}
            	}
            	else
            	{
            		boolean isUnique = false;
            		Boolean n = mProductUniqueness.get(sku);
            		if (n != null)
            			isUnique = n;
            		if (isUnique)
            		{
                		mActivity.onTransactionComplete(sku, MainActivity.TransactionState.Success);
            		}
            		else
            		{
                		// The consume listener field is read here when the callback runs, by which
                		// point init has already assigned it further down.
                		mHelper.consumeAsync(purchase, mConsumeFinishedListener);            			
            		}
            	}
            }
        };

		// Callback for consuming
        mConsumeFinishedListener  = new IabHelper.OnConsumeFinishedListener()
        {
            public void onConsumeFinished(Purchase purchase, IabResult result) 
            {
                String sku = (purchase == null) ? "" : purchase.getSku();
            	
            	if (result.isSuccess())
            	{
            		mActivity.onTransactionComplete(sku, MainActivity.TransactionState.Success);
            	}
            	else
            	{
            		mActivity.onTransactionComplete(sku, MainActivity.TransactionState.Failed);
            	}
            }
        };
        
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
        {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
            {
                // On failure the previous inventory is kept and nothing is restored.
                if (!result.isFailure()) 
                {
                	mInventory = inventory;

                	List<Purchase>purchases = inventory.getAllPurchases();
                	List<Purchase>consumables = new ArrayList<Purchase>();
                	List<Purchase>uniques = new ArrayList<Purchase>();
                	// Splits owned purchases by the uniqueness table, so products must be added
                	// before init for restored unique items to be recognised.
                	for (Purchase purchase : purchases)
                	{
                		boolean isUnique = false;
                		Boolean n = mProductUniqueness.get(purchase.getSku());
                		if (n != null)
                			isUnique = n;
                		if (isUnique)
                			uniques.add(purchase);
                		else	
                			consumables.add(purchase);
                	}

                	if (!uniques.isEmpty())
                	{
                    	for (Purchase purchase : uniques)
                    		mActivity.onTransactionComplete(purchase.getSku(), MainActivity.TransactionState.Restored);
                	}
                	
                    if (!consumables.isEmpty()) 
                    {
                		// The batch is consumed in one call; purchases whose consumption fails are
                		// dropped silently.
                		mHelper.consumeAsync(consumables, new IabHelper.OnConsumeMultiFinishedListener() 
                    	{
                            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
                            {
                            	int count = purchases.size();
                            	// Purchases and results are paired by position in the two lists.
                            	for (int i = 0; i < count; i++)
                            	{
                            		if (results.get(i).isSuccess())
                            			mActivity.onTransactionComplete(purchases.get(i).getSku(), MainActivity.TransactionState.Restored);
                            	}
                            }
                		});
                    }
                }
            }
        };

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        {
            public void onIabSetupFinished(IabResult result) 
            {
                if (result.isFailure()) 
                	mInitialized = false;
                else
                {
                	mInitialized = true;
                	// The first inventory query starts right after setup succeeds, which is what
                	// triggers the restore pass.
                	mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
	}
	
	public void onStart()
	{
	}

	public void onStop()
	{
    }
	
	
	public void onDestroy()
	{
        if (mHelper != null) 
        {
        	mHelper.dispose();
            // Cleared after dispose so that the null checks in the other methods skip the helper
            // from then on.
            mHelper = null;
        }
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // The purchase flow cannot finish unless the host activity forwards its results here.
        if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Call before init for restores to be classified correctly, and before fetchProductsInfo so
	 * the id is queried.
	 */
	public void addInAppProductId(String productId, boolean unique)
	{
		mProductIds.add(productId);
		mProductUniqueness.put(productId, unique);
	}
	
	public boolean hasProductsInfo()
	{
		// True after any successful inventory query, including the one started during init.
		if (mInitialized && mInventory != null)
		{
			return (true);
		}
		return (false);
	}
	
	public void fetchProductsInfo()
	{
		if (mInitialized && mHelper != null)
		{
			// If another helper operation is running, the request is dropped without a callback or
			// a retry.
			if (!mHelper.isAsyncInProgress())
			{
				mActivity.runOnUiThread(new Runnable() 
				{
					    @Override
					    public void run() 
					    {
	        				// Asks for details of every registered id; only a successful query
	        				// replaces the inventory and notifies the activity.
	        				mHelper.queryInventoryAsync(true, mProductIds, new IabHelper.QueryInventoryFinishedListener() 
	        				{
	        		            public void onQueryInventoryFinished(IabResult result, Inventory inv) 
	        		            {
	        		                if (result.isSuccess()) 
	        		                {
	        		                	mInventory = inv;
	        		                	mActivity.onInAppDetailsFetched();
	        		                }
	        		            }
	            		    });
					    }
					});
			}
		}
	}
	
	public String getProductPrice(String productId)
	{
		String price = null;
		// Returns null before initialisation, before any inventory exists, or when the id has no
		// details, for example because it was never passed to addInAppProductId.
		if (mInitialized && mInventory != null && mInventory.hasDetails(productId))
		{
			SkuDetails sd = mInventory.getSkuDetails(productId);
			price = sd.getPrice();
		}
		
		return (price);
	}
	
	public void addInappBuyRequest(final String productId)
	{
		// When an operation is already in progress, the buy request is ignored and no callback is
		// sent.
		if (mHelper == null || !mHelper.isAsyncInProgress())
		{
			if (mInitialized && mHelper != null)
			{
				mActivity.runOnUiThread(new Runnable() 
				{
					    @Override
					    public void run() 
					    {
	       				    mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener);			
					    }
			    });
			}			
			else
			{
				// Sent when setup has not succeeded yet or the helper has been disposed.
				mActivity.onTransactionComplete(productId, MainActivity.TransactionState.NotReady);
			}
		}
	}
}
