/*
 * Asks the user once for an email address and registers it with a remote contact service. show()
 * reads the "done_email_question" preference and either ends at once through onFinish or opens an
 * input dialog. A well-formed address starts a progress dialog and a SendEmailTask; a malformed
 * one opens showWrongEmailMessage, whose Retry calls show() again. SendEmailTask posts an XML
 * contact record on a background thread, and its onPostExecute routes the outcome to onSuccess or
 * onError, which clear the progress dialog on the UI thread. Only onSuccess sets the preference,
 * so after an error or Cancel the question comes back on the next show(). Dialogs use
 * MainActivity.CurrentInstance, while string resources come from the constructor's context.
 */
package com.welrimex.jointlocks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class EmailAggregator { 
	
	/**
	 * Used by SendEmailTask to read the string resources for the request.
	 */
	Context mContext;
	/**
	 * The progress dialog shown while a request is in flight. It is null when none is showing.
	 */
	ProgressDialog mProgressDialog;
	
	public EmailAggregator(Context context) {
		this.mContext = context;
		this.mProgressDialog = null;
	}
	
	public void show() {
		
		// The same preference file and key are written by onSuccess once registration succeeds.
		SharedPreferences prefs = MainActivity.CurrentInstance.getSharedPreferences("prefName", Context.MODE_PRIVATE);
		boolean done_email = prefs.getBoolean("done_email_question", false);
    	if(done_email == true) {
    		onFinish();
    	} else {	
	    	AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.CurrentInstance);
	
	    	alert.setTitle("");
	    	alert.setMessage("Please confirm your email:");
	
	    	// Set an EditText view to get user input 
	    	final EditText input = new EditText(MainActivity.CurrentInstance);
	    	alert.setView(input);
	
	    	alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    		  String emailString = input.getText().toString();
	    		  // Empty text and text that fails the platform email pattern both lead to the
	    		  // retry dialog.
	    		  if(!emailString.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
	    			  // Any dialog left from an earlier send is dismissed before the reference is
	    			  // replaced, so only one stays on screen.
	    			  if(mProgressDialog!=null)
	  		    	      mProgressDialog.dismiss();

	    			  // The dialog is indeterminate and cannot be cancelled by the user; only
	    			  // onSuccess or onError removes it.
	    			  mProgressDialog = ProgressDialog.show(MainActivity.CurrentInstance, "", "Please Wait", true, false);
	    			  new SendEmailTask().execute(emailString);
	    		  } else {
	    			  showWrongEmailMessage();
	    		  }
	    		}
	    	});
	
	    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    	  	onFinish();
	    	  }
	    	});
	
	    	alert.show();
	    	// Focus is moved to the input field so typing goes there as soon as the dialog opens.
	    	input.requestFocus();
    	}
	}
	
	void showWrongEmailMessage() {
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.CurrentInstance);

    	alert.setTitle("");
    	alert.setMessage("Wrong E-Mail address provided, please try again.");

    	alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    		  // Retry restarts the whole flow, which checks the preference again before asking.
    		  show();
    		}
    	});

    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int whichButton) {
    	  	onFinish();
    	  }
    	});

    	alert.show();
	}
	
	void onError() {
		// Dialogs and toasts must be used on the UI thread. runOnUiThread runs the block at once
		// when the caller is already on that thread, as onPostExecute is.
		MainActivity.CurrentInstance.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            if(mProgressDialog != null)
                	mProgressDialog.dismiss();
	            mProgressDialog = null;
	            Toast.makeText(MainActivity.CurrentInstance, "An error ocurred while sending the E-Mail address.", Toast.LENGTH_LONG).show();
	            onFinish();
	        }
	    });
	}
	
	void onSuccess() {
		MainActivity.CurrentInstance.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            if(mProgressDialog != null)
                	mProgressDialog.dismiss();

	            mProgressDialog = null;

	            SharedPreferences prefs = MainActivity.CurrentInstance.getSharedPreferences("prefName", Context.MODE_PRIVATE);
	            SharedPreferences.Editor ed = prefs.edit();
	            ed.putBoolean("done_email_question", true);
	            // commit writes synchronously, so the flag is stored before onFinish runs.
	            ed.commit();

	            Toast.makeText(MainActivity.CurrentInstance, "Your E-Mail was successfully registered. Thank you!", Toast.LENGTH_LONG).show();
	            onFinish();
	        }
    	});
	}
	
	/**
	 * Reached at every end of the flow: already answered, Cancel, error, or success.
	 */
	void onFinish() {

	}
	
	class SendEmailTask extends AsyncTask<String, Void, Boolean> {
		@SuppressLint("DefaultLocale")
		protected String getIPAddress () {
		    try {
		        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		        for (NetworkInterface intf : interfaces) {
		            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
		            for (InetAddress addr : addrs) {
		                if (!addr.isLoopbackAddress()) {
		                    if (addr instanceof Inet4Address){
		                        return addr.getHostAddress().toUpperCase();
		                    }
		                }
		            }
		        }
		    } catch (Exception e) { } // errors are ignored
		    return "";
		}
		
        protected Boolean doInBackground(String... email) {
        	HttpsURLConnection conn = null;

        	Boolean ret = true;
			// Builds the XML contact record. The entered address is inserted as typed, along with
			// the device's IPv4 address and values taken from string resources.
			String infoString = "<contact" +
					"><Group_Tag name=\"Contact Information\"><field name=\"E-Mail\">" + email[0] + "</field></Group_Tag>" +
					"<Group_Tag name=\"Order Information\"" +
					"><field name=\"Last Item Code\">" + mContext.getString(R.string.ontraport_last_item_code) + "</field>" +
					"<field name=\"IP Address\">" + this.getIPAddress() + "</field>" +
					"<field name=\"Last Item Description\">" + mContext.getString(R.string.ontraport_product_id) + "</field>" +
					"</Group_Tag>" +
					"<Group_Tag name=\"Product Category\">" +
					"<field name=\"App\" type=\"numeric\">0</field>" +
					"</Group_Tag></contact>";
			try {
                // The whole XML goes as the data field of a form-encoded body, so it is
                // URL-encoded first.
                String encoded_data = URLEncoder.encode(infoString, "UTF-8");

                String post_msg = "appid=" + mContext.getString(R.string.ontraport_app_id);
                post_msg += "&key=" + mContext.getString(R.string.ontraport_app_key);
                post_msg += "&return_id=1&reqType=add&data=" + encoded_data;

                URL url = new URL("https://api.moon-ray.com/cdata.php");

                conn = (HttpsURLConnection) url.openConnection();

                // These settings must come before getOutputStream, which starts the request.
                // setDoOutput makes the POST carry a body.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", Integer.toString(post_msg.length()));
                conn.setRequestMethod("POST");

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(post_msg);
                wr.flush();
                wr.close();

                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader buff = new BufferedReader(in);
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = buff.readLine()) != null) {
                    sb.append(line);
                }
                String bufferString = sb.toString();
                // Success means only that the lowercased body contains a status element reading
                // success. Any other reply, such as an error status, gives false.
                if (bufferString.toLowerCase(Locale.ENGLISH).indexOf("<status>success</status>") < 0) {
                    ret = false;
                }
		        
		    } catch (Exception e) {
		        e.printStackTrace();

		        ret = false;
		    } finally {
				if (conn!=null)
				    conn.disconnect();
			}

            return ret;
        }

        /**
         * Runs on the UI thread. result is never null, because doInBackground always returns the
         * non-null ret.
         */
        protected void onPostExecute(Boolean result) {
            if(result)
            	onSuccess();
            else
            	onError();
        }
    }
	
}
