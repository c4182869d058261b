/*
 * Downloads one video over HTTPS into a file on a background thread and reports to
 * DownloadManager. execute must get the source URL and then the destination path. onPreExecute
 * takes a partial wake lock and reports 0%. doInBackground copies the response in 4 KB chunks and
 * publishes percentages. onProgressUpdate stores each value for getPercentage and forwards it.
 * onPostExecute releases the lock and passes the result to onDownloadFinished: null on success, an
 * error message otherwise. A cancelled task releases the lock in onCancelled and does not call
 * onDownloadFinished.
 */
package com.welrimex.jointlocks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    private DownloadManager mDownloadManager;
    /**
     * The last percentage reported, from 0 to 100. It is written on the UI thread in
     * onProgressUpdate.
     */
    private int mPercentage = 0;
    private MovieItem mMovieItem;
   
    public DownloadTask(Context context, DownloadManager downloadManager, MovieItem movieItem) {

    	this.mContext = context;
    	this.mDownloadManager = downloadManager;
    	this.mMovieItem = movieItem;
    }

 /**
  * Returns null on success or on cancellation; otherwise returns text describing the HTTP status
  * or the exception.
  */
 @Override
 protected String doInBackground(String... params) {
     InputStream input = null;
     OutputStream output = null;
     HttpsURLConnection connection = null;
     
     try {
         URL url = new URL(params[0]);
         connection = (HttpsURLConnection) url.openConnection();
         connection.connect();

         // expect HTTP 200 OK, so we don't mistakenly save error report
         // instead of the file
         if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
             return "Server returned HTTP " + connection.getResponseCode()
                     + " " + connection.getResponseMessage();
         }

         // this will be useful to display download percentage
         // might be -1: server did not report the length
         int fileLength = connection.getContentLength();

         Log.i("JointLocks", "file length: " + fileLength);
         
         // download the file
         input = connection.getInputStream();
         output = new FileOutputStream(params[1]);

         byte data[] = new byte[4096];
         long total = 0;
         int count;
         
         // The loop ends when read returns -1 at end of stream; it also ends if read returns 0.
         while ((count = input.read(data)) > 0) {
             // stop if the task was cancelled
             if (isCancelled()) {
                 input.close();
                 // After cancellation the framework calls onCancelled instead of onPostExecute, so
                 // this null result never reaches DownloadManager.
                 return null;
             }
             
             total += count;
             
             output.write(data, 0, count);
             
             // The product is computed in long because total * 100 exceeds int for files past
             // about 21 MB. For example, 5,000,000 of 20,000,000 bytes gives 500,000,000 /
             // 20,000,000 = 25.
             if (fileLength > 0) // only if total length is known
                 publishProgress((int) (total * 100 / fileLength));
         }
     } catch (Exception e) {
         e.printStackTrace();
         return e.toString();
     } finally {
         // This runs on every exit from the try block, including the early returns, so the streams
         // and the connection are closed however the download ended.
         try {
             if (output != null)
                 output.close();
             if (input != null)
                 input.close();
         }
         catch (IOException e) {
             e.printStackTrace();
         }

         if (connection != null)
             connection.disconnect();
     }
	return null;
 }

 @Override
 protected void onPreExecute() {
     super.onPreExecute();
     // keep the CPU running during the download
     PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
     mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
          getClass().getName());
     // Released in onPostExecute, or in onCancelled when the download is cancelled.
     mWakeLock.acquire();

     this.mDownloadManager.onDownloadProgressUpdate(mMovieItem, 0);
 }

 @Override
 protected void onProgressUpdate(Integer... progress) {
     super.onProgressUpdate(progress);

     // Each publishProgress call passes a single value, so only progress[0] is used.
     this.mPercentage = progress[0];
     
     mDownloadManager.onDownloadProgressUpdate(mMovieItem, this.mPercentage);    
 }

 @Override
 protected void onPostExecute(String result) {     
     mWakeLock.release();

     mDownloadManager.onDownloadFinished(mMovieItem, result);
 }

 @Override
 protected void onCancelled(String result) {
     // Only the lock is released here. The manager's table entry is left to the caller, and
     // stopAllDownloads and deleteLocalContent remove it themselves.
     mWakeLock.release();
 }

 public int getPercentage(){
	 return this.mPercentage;
 }
 
}
