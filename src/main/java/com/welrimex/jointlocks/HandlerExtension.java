package com.welrimex.jointlocks;

import android.os.Handler;
import android.os.Message;

/**
 * Keeps a VideoViewActivity reference; handleMessage ignores every message.
 */
final class HandlerExtension extends Handler {

	VideoViewActivity mActivity;

	public HandlerExtension(VideoViewActivity a) {
		mActivity = a;
	}

	@Override
	public void handleMessage(Message msg) {
	}
}
