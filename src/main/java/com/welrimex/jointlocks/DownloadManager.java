/*
 * Tracks video downloads per movie item and decides whether a local copy is complete. A table
 * keyed by movie item holds each running DownloadTask. download() adds an entry and starts the
 * task. The task reports back through onDownloadProgressUpdate and onDownloadFinished, which
 * forward to MainActivity.CurrentInstance and drop the entry. isDownloaded accepts a file only
 * when no task is writing it and its size and MD5 match the item, and deletes it otherwise. All
 * paths live under the external files directory of MainActivity.CurrentInstance, so that instance
 * must exist before any call.
 */
package com.welrimex.jointlocks;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;

public class DownloadManager {

	/**
	 * Running downloads keyed by movie item. An entry lives from download() until
	 * onDownloadFinished, stopAllDownloads or deleteLocalContent removes it. Lookup relies on
	 * MovieItem's equals and hashCode.
	 */
	Hashtable<MovieItem, DownloadTask> mDownloadTasks ;

	public DownloadManager() {
		mDownloadTasks = new Hashtable<MovieItem, DownloadTask>();
	}
	
	
	public boolean isDownloaded(MovieItem movieItem)
	{
		// A file that a task is still writing is partial, so it counts as not downloaded even
		// though it exists.
		if(this.isDownloading(movieItem))
			return false;
		
		File file = new File(this.getVideoFilePath(movieItem));
		if(file.exists())
		{	
			// The checked flag caches an earlier successful verification, so the full-file MD5
			// runs once per item object.
			if(movieItem.checked)
				return true;
			
			// A size mismatch short-circuits before any hashing. On any mismatch the file is
			// deleted, so the next download starts from an empty file.
			if((file.length()==movieItem.videoSize) && (this.checkMD5(movieItem.videoMD5, file))) {
				movieItem.checked = true;
				return true;
			}
			else
			{	
				file.delete();
				return false;
			}
		}
		return false;
	}
	
	public boolean hasSpaceFor(MovieItem movieItem)
	{
		// Null when external storage is unavailable; in that case no space is reported.
		File externalFilesDir = MainActivity.CurrentInstance.getExternalFilesDir(null);
		
		StatFs stat;
		
		if(externalFilesDir!=null){
			stat = new StatFs(externalFilesDir.getPath());
		} else {
			return false;
		}
		 
		// The block size is cast to long before multiplying so the product cannot overflow int.
		// For example, 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, which is
		// beyond int range.
		@SuppressWarnings("deprecation")
		long bytesAvailable = (long)stat.getBlockSize() * stat.getAvailableBlocks();
		Log.i("JointLocks", "bytes available: " + bytesAvailable);

		// require 100KB on top of the video size
		return bytesAvailable > (movieItem.videoSize + 100*1024);
	}
	
	/**
	 * Streams the file through MD5 in 8 KB chunks and compares the hex digest with the expected
	 * one, ignoring case. Any exception, such as an unreadable file, yields false.
	 */
	private boolean checkMD5(String md5, File updateFile) {
        MessageDigest digest;
        FileInputStream in = null;

        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(updateFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }

            BigInteger bigInt = new BigInteger(1, digest.digest());
            
            
            // BigInteger.toString(16) drops leading zeros, so the result is left-padded to 32
            // characters. For example, a digest whose first byte is 0x0a gives 31 hex digits, and
            // one '0' is restored in front.
            String calculatedDigest = String.format("%32s", bigInt.toString(16)).replace(' ', '0');
            Log.i("JointLocks", "got md5: " + calculatedDigest + ", should be: " + md5);

            return calculatedDigest.equalsIgnoreCase(md5);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try {
        		if (in != null) {
        			in.close();
        		}
        	} catch (Exception e) { }
        }
        return false;
    }
	
	
	/**
	 * Returns 0 when no task is registered, which is also the case once a download has finished.
	 */
	public int getDownloadPercentageFor(MovieItem movieItem){		
		
		DownloadTask task =  mDownloadTasks.get(movieItem);
		if(task == null)
			return 0;
		
		return task.getPercentage();
	}
	
	public boolean isDownloading(MovieItem movieItem) {
		
		DownloadTask task =  mDownloadTasks.get(movieItem);
		
		return (task != null);
	}
	
	public void download(MovieItem movieItem) {

		if(!isDownloading(movieItem))
		{
			// The task is put in the table before it starts, so a repeated download() call for the
			// same item is ignored.
			DownloadTask dwnTask =  new DownloadTask(MainActivity.CurrentInstance, this, movieItem);
			
			mDownloadTasks.put(movieItem, dwnTask);

			// params[0] is the source URL and params[1] the destination path, as
			// DownloadTask.doInBackground reads them.
			dwnTask.execute(movieItem.videoLink, this.getVideoFilePath(movieItem));
		}
	}
	
	public void stopAllDownloads(){
		
		// cancel(true) may interrupt each worker thread; the table is then emptied, so every item
		// reads as not downloading.
		for(DownloadTask task:mDownloadTasks.values())
			task.cancel(true);
		
		mDownloadTasks.clear();
	}
	
	public String getVideoFilePath(MovieItem movieItem)
	{
		Context c = MainActivity.CurrentInstance;

		return c.getExternalFilesDir(null) + "/" + movieItem.videoFile + ".mp4";
	}
	
	public void onDownloadProgressUpdate(MovieItem movieItem, int percentage) {
		
		MainActivity.CurrentInstance.setDownloadPercentageFor(movieItem, percentage);
	}

	/**
	 * errorOrNull is not inspected. The entry is removed either way, and a later isDownloaded call
	 * verifies the file by size and MD5.
	 */
	public void onDownloadFinished(MovieItem movieItem, String errorOrNull) {

		mDownloadTasks.remove(movieItem);

		MainActivity.CurrentInstance.onDownloadFinished(movieItem);
	}
	
	public void deleteLocalContent(MovieItem movieItem) {

		// A running task is cancelled first so it stops writing before its file is removed.
		DownloadTask dwTask = mDownloadTasks.get(movieItem);
		if(dwTask!=null)
		{
			dwTask.cancel(true);
			mDownloadTasks.remove(movieItem);
		}
		
		File file = new File(this.getVideoFilePath(movieItem));
		
		if(file.exists())
			file.delete();
	}
}
