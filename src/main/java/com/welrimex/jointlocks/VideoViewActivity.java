/*
 * Plays one video full screen and resumes it where it was last left. onCreate picks the source and
 * starts the VideoView. When the player is prepared, onPrepared records the video's size, seeks to
 * the position saved for that link and resizes the view. Leaving by Back, or by reaching the end,
 * saves or clears that position before the activity finishes. Touches outside the video show or
 * hide the media controller.
 */
package com.welrimex.jointlocks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnTouchListener  {
	/**
	 * Also forms the saved-position key, even when a local file plays, so a file and its link
	 * share one resume point.
	 */
	String mVideoLink;
	int mVideoWidth = 0;
	int mVideoHeight = 0;
	/**
	 * Set only in onPrepared and nulled by clear; storePlaybackPosition reads it.
	 */
	MediaPlayer mMediaPlayer = null;
	MediaController mMediaController = null;
	Handler mHandler = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view);
        mHandler = new HandlerExtension(this);
        
        View rootView = findViewById(R.id.video_root_view);
        rootView.setOnTouchListener(this);
        
        
        // get video link, playing a local file instead when one is given
        Intent intent = getIntent();
        mVideoLink = intent.getStringExtra("video_link");
        Uri videoPath;
        if (intent.hasExtra("video_file")) {
            String filepath = intent.getStringExtra("video_file");
            videoPath = Uri.parse("file://"+filepath);
        }
        else {
        	videoPath = Uri.parse(mVideoLink);
        }
        
        VideoView videoView = (VideoView)findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(videoPath);
        videoView.setKeepScreenOn(true);
        
        
        mMediaController = new MediaController(this) {
        	  @Override
        	  public boolean dispatchKeyEvent(KeyEvent event) {
        		  if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        			  // While it is showing, the controller handles Back itself, so the activity's
        			  // onBackPressed is posted to run after this dispatch and still saves the
        			  // position and leaves.
        			  mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							onBackPressed();
						}
					});
        		  }
        	    return super.dispatchKeyEvent(event);
        	  }
        };
        
        mMediaController.setAnchorView(videoView);
        videoView.setMediaController(mMediaController);
        videoView.requestFocus();
        videoView.start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    adjustVideoSize();

	}
	
	/**
	 * Fits the video to the screen, keeping its aspect ratio: landscape fills the screen height,
	 * portrait fills the width. For example, a 640x360 video gets 1920x1080 on a 1920x1080 screen,
	 * and 1080x608 on a 1080x1920 screen (1080*360/640 = 607.5, rounded).
	 */
	void adjustVideoSize() {
		VideoView videoView = (VideoView)findViewById(R.id.video_view);
        ViewGroup.LayoutParams vParams = videoView.getLayoutParams();
        videoView.setLayoutParams(vParams);

	    Point screenSize = new Point();
		float vid_width = mVideoWidth;
		float vid_height = mVideoHeight;
		Display display = getWindowManager().getDefaultDisplay();
		display.getSize(screenSize);
		float screen_width = screenSize.x;
		float screen_height = screenSize.y;

	    if (screen_width > screen_height) { // landscape
	    	vParams.width = Math.round(screen_height*vid_width/vid_height);
	    	vParams.height = Math.round(screen_height);
	    }
	    else { // portrait
	    	vParams.width = Math.round(screen_width);
	    	vParams.height = Math.round(screen_width*vid_height/vid_width);
	    	
	    }
	    
	    videoView.setLayoutParams(vParams);
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		mMediaPlayer = mp;
		mVideoWidth = mp.getVideoWidth();
		mVideoHeight = mp.getVideoHeight();
		// Resumes from the saved position, or from 0 when none is stored.
		mp.seekTo(getPlaybackPosition());
		
		adjustVideoSize();
	}

	int getPlaybackPosition() {
		// Reads MainActivity.CurrentInstance's preferences, so that instance must be set while a
		// video plays.
		SharedPreferences sharedPreferences = MainActivity.CurrentInstance
				.getSharedPreferences("prefName", android.content.Context.MODE_PRIVATE);
		String key = "playback_position_"+mVideoLink;
		return sharedPreferences.getInt(key, 0);
	}
	
	void storePlaybackPosition() {
		try {
			SharedPreferences sharedPreferences = MainActivity.CurrentInstance
					.getSharedPreferences("prefName", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			String key = "playback_position_"+mVideoLink;
			int pos = mMediaPlayer.getCurrentPosition();
			// Keeps only positions at least one second from both ends. For a 60000 ms video, 30000
			// is stored, while 500 or 59500 removes the key so the next play starts at 0.
			if (pos >= 1000 && pos <= mMediaPlayer.getDuration()-1000)
				editor.putInt(key, pos);
			else
				editor.remove(key);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the end the position lies within a second of the duration, so this clears the saved
		// entry.
		storePlaybackPosition();
		exitVideo();
	}

	void clear() {
		mMediaPlayer = null;
	}
	
	void exitVideo() {
		clear();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		storePlaybackPosition();
		clear();
		super.onBackPressed();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Toggle the controller only for touches outside the video
			VideoView videoView = (VideoView)findViewById(R.id.video_view);
			if (!isPointInsideView(event.getRawX(), event.getRawY(), videoView)) {
				if (mMediaController.isShowing())
					mMediaController.hide();
				else
					mMediaController.show();
			}
			
		}
		// Consumes every touch event.
		return true;
	}
	
	/**
	 * Compares raw screen coordinates with the view's on-screen rectangle. The comparisons are
	 * strict, so a touch exactly on an edge counts as outside.
	 */
	private boolean isPointInsideView(float x, float y, View view){
	    int location[] = new int[2];
	    view.getLocationOnScreen(location);
	    int viewX = location[0];
	    int viewY = location[1];
	 
	    //point is inside view bounds
	    if(( x > viewX && x < (viewX + view.getWidth())) &&
	            ( y > viewY && y < (viewY + view.getHeight()))){
	        return true;
	    } else {
	        return false;
	    }
	}
	
}
