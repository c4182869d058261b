/*
 * Handler holding a VideoViewActivity reference; every message it receives is ignored.
 */
package com.welrimex.jointlocks;

import android.os.Handler;
import android.os.Message;

final class HandlerExtension extends Handler {

	VideoViewActivity mActivity;

	public HandlerExtension(VideoViewActivity activity) {
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
	}
}
