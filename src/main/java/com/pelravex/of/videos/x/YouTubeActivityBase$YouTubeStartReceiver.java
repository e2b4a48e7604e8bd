package com.pelravex.of.videos.x;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows progress when the service announces it is starting work on the current feed; other feeds'
 * URLs are ignored.
 */
public class YouTubeActivityBase$YouTubeStartReceiver extends BroadcastReceiver {

    final YouTubeActivityBase activity;

    public YouTubeActivityBase$YouTubeStartReceiver(YouTubeActivityBase fItemActivity) {
        activity = fItemActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
    	String url = intent.getStringExtra("URL");
        
        if (url != null && url.equals(YouTubeActivityBase.feedUrl)) {
	        activity.showProgress();
        }
        
    }
    
}
