package com.cynetix.framework.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them, in its JSON form.
 */
public class SkuDetails 
{
	String mSku;
	String mPrice;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getPrice() { return mPrice; }
}
