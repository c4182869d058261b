package com.welrimex.jointlocks;

/**
 * One lesson of the catalog. A null productId means the lesson is free; otherwise it stays locked
 * until that product is bought or restored.
 */
public class MovieItem {

	public String title;
	public String productId;
	public String videoLink;
	// File name under the external files directory, without the ".mp4" that DownloadManager adds.
	public String videoFile;
	public long videoSize;
	public String videoMD5;
	// Set by DownloadManager once the local file has passed its size and MD5 check.
	public boolean checked = false;

	public MovieItem(String title, String productId, String videoLink, String videoFile, long videoSize, String videoMD5) {
		this.title = title;
		this.productId = productId;
		this.videoLink = videoLink;
		this.videoFile = videoFile;
		this.videoSize = videoSize;
		this.videoMD5 = videoMD5;
	}
}
