/*
 * Registers a device's push token as an Amazon SNS platform endpoint and then subscribes that
 * endpoint to each configured topic. The endpoint ARN is kept in the default shared preferences,
 * so later calls reuse it instead of creating a new one. registerWithSNS reads the stored ARN and
 * creates an endpoint only when none is saved or the saved one is gone. It then checks that the
 * endpoint's token and enabled flag match the current device and rewrites them if not. Every SNS
 * call blocks, so the caller runs it off the main thread.
 */
package com.cynetix.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonHandler
{
	/**
	 * Used only to reach the default shared preferences that hold the endpoint ARN.
	 */
	Context mContext = null;
	AmazonSNSClient mSNSClient = null;
	/**
	 * Platform application under which new endpoints are created.
	 */
	String mApplicationARN;
	String[] mTopicARNs;
	
	public AmazonHandler(Context context, String accessKey, String secretKey, String applicationARN, String[] topicARNs)
	{
		mContext = context;
		mApplicationARN = applicationARN;
		// Cloned so that later changes to the caller's array cannot change which topics are
		// subscribed.
		mTopicARNs = topicARNs.clone();
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
		mSNSClient = new AmazonSNSClient(awsCredentials);
	}
	
	public void registerWithSNS(String deviceToken)
	{
		//************************************************* Register Device to AWS Amazon SNS Server ****************************************************** 
	    String endpointArn = retrieveEndpointArn();
	    Log.i("AmazonHandler", "saved endpoint: " + endpointArn);
	    boolean updateNeeded = false;
	    // True only when nothing has been stored yet, for example on the first run after install.
	    boolean createNeeded = (null == endpointArn);

	    if (createNeeded) {
	 	   // No platform endpoint ARN is stored; need to call createEndpoint.
	    	endpointArn = createEndpoint(deviceToken);
	 	   // Reset so that only a NotFoundException in the lookup below triggers a second create.
	 	   createNeeded = false;
	    }

	    // Look up the platform endpoint and make sure the data in it is current, even if it was just created.
	    Log.i("AmazonHandler","Retrieving platform endpoint data...");
	    try {
	        GetEndpointAttributesRequest geaReq =
	            new GetEndpointAttributesRequest()
	                .withEndpointArn(endpointArn);
	        GetEndpointAttributesResult geaRes = 
	            mSNSClient.getEndpointAttributes(geaReq);

	        // Either mismatch forces an update: a new token from the device, or an endpoint whose
	        // Enabled attribute reads anything other than "true" (case-insensitive), such as
	        // "false".
	        updateNeeded = !geaRes.getAttributes().get("Token").equals(deviceToken)
	                || !geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true");
	        
	    } catch (NotFoundException nfe) {
	 	   // We had a stored ARN, but the platform endpoint associated with it
	 	   // disappeared. Recreate it.
	 	   createNeeded = true;
	    }

	    // Reached only when the stored ARN pointed at a deleted endpoint; createEndpoint also
	    // overwrites the stored ARN.
	    if (createNeeded) {
	        endpointArn = createEndpoint(deviceToken);
	    }


	    Log.i("AmazonHandler", "updateNeeded = " + updateNeeded);

	    if (updateNeeded) {
	        // The platform endpoint is out of sync with the current data;
	        // update the token and enable it.
	        Log.i("AmazonHandler", "Updating platform endpoint " + endpointArn);
	        // Both attributes are written together, so a disabled endpoint with a correct token is
	        // still re-enabled.
	        Map<String, String> attribs = new HashMap<String, String>();
	        attribs.put("Token", deviceToken);
	        attribs.put("Enabled", "true");
	        SetEndpointAttributesRequest saeReq =
	            new SetEndpointAttributesRequest()
	                .withEndpointArn(endpointArn)
	                .withAttributes(attribs);
	        mSNSClient.setEndpointAttributes(saeReq);
	    }

	    //************************************************* Subscribe Device to AWS Amazon SNS Topic(s) ****************************************************** 
	    for (String topic : mTopicARNs)
	    {
	    	// Subscribes on every call, whether the endpoint was new, reused or updated.
	    	subscribeEndPointToTopic(endpointArn,topic);
	    }
	}

	/**
	 * Returns the new endpoint's ARN, or the ARN of an existing endpoint that already holds this
	 * token, and saves whichever it gets; any other InvalidParameterException propagates without
	 * storing anything.
	 */
	private String createEndpoint(String token) 
	{
		String endpointArn = null;
		try {
		      Log.i("AmazonHandler","Creating platform endpoint with token " + token);
		      CreatePlatformEndpointRequest cpeReq =
		          new CreatePlatformEndpointRequest()
		          .withPlatformApplicationArn(mApplicationARN)
                  .withToken(token);
		      CreatePlatformEndpointResult cpeRes = mSNSClient
		          .createPlatformEndpoint(cpeReq);
		      endpointArn = cpeRes.getEndpointArn();
		  } catch (InvalidParameterException ipe) {
		      String message = ipe.getErrorMessage();
		      Log.i("AmazonHandler","Exception message: " + message);
		      // matches() must cover the whole message, hence the leading and trailing ".*"; the
		      // capture group runs from "arn:aws:sns" up to the next space, which is taken as the
		      // existing ARN.
		      Pattern p = Pattern
		          .compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " + "with the same token.*");
		      Matcher m = p.matcher(message);
		      if (m.matches()) {
		          // The platform endpoint already exists for this token;
		          // use the existing platform endpoint.
		          endpointArn = m.group(1);
		      } else {
		          // Any other invalid parameter is rethrown.
		          throw ipe;
		      }
		}
		// Runs on both the success path and the recovered-ARN path, so the next registration finds
		// the ARN.
		storeEndpointArn(endpointArn);
		
		return endpointArn;
	}

	private void subscribeEndPointToTopic(String endpointArn, String topicArn) 
	{
		SubscribeRequest subReq = 
				new SubscribeRequest().
				withTopicArn(topicArn).
				withProtocol("application").
				withEndpoint(endpointArn);
		
		mSNSClient.subscribe(subReq);
	}

	private String retrieveEndpointArn() 
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Null when no ARN was ever saved, which makes registerWithSNS create one.
		return sharedPref.getString("saved_endpoint_arn", null);
	}

	private void storeEndpointArn(String endpointArn) 
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("saved_endpoint_arn", endpointArn);
		// apply() writes to disk in the background, but the new value is visible to later reads at
		// once.
		editor.apply();
	}
}
