package com.pelravex.of.videos.x;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

/**
 * Receives FEED_PROCESSED broadcasts for the refresh started by refreshFeed; acts only on those
 * whose URL matches the current feed.
 */
public class YouTubeActivityBase$YouTubeResponseReceiver extends BroadcastReceiver {

    final YouTubeActivityBase activity;

    public YouTubeActivityBase$YouTubeResponseReceiver(YouTubeActivityBase fItemActivity) {
        activity = fItemActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
    	String url = intent.getStringExtra("URL");
        boolean isStarting = intent.getBooleanExtra("STARTING", false);
        
        String message = "YouTubeResponseReceiver onReceive: " + url;
        message = "YouTubeResponseReceiver action: " + intent.getAction();
        
        // This branch handles FEED_STARTING if it arrives here, though refreshFeed registers this
        // receiver only for FEED_PROCESSED.
        if (intent.getAction().equals("com.pelravex.of.videos.x.intent.action.FEED_STARTING")) {
            message = "YouTubeResponseReceiver onReceive starting: " + isStarting;
            activity.showProgress();
        } else {
        	
        	if (url != null && url.equals(YouTubeActivityBase.feedUrl)) {
	            message = "YouTubeResponseReceiver onReceive correct url: " + YouTubeActivityBase.feedUrl;
	            message = "YouTubeResponseReceiver onReceive starting: " + isStarting; 
	            
	            if (isStarting) {
	            	activity.showProgress();
	            } else {
	            	// On completion: show the new rows, release this receiver so a later refresh
	            	// can start, and record the time that throttles automatic refreshes.
	            	activity.hideProgress();
	            	activity.reloadCursor();
	            	
	            	FeedAdapter adapter = activity.getAdapter();
	    			
	            	if (adapter != null) {
	    				adapter.changeCursor(activity.siteCursor);
	    				adapter.notifyDataSetChanged();
	    			}
	            	
	            	activity.unregisterResponseReceiver();
	            	
	            	String now = DateUtils.getCurrentDateString();
	        		
	        		ContentResolver cr = activity.getContentResolver();
	        		
	        		ContentValues values = new ContentValues();
	                values.put("last_update", now);
	                cr.update(FeedTable.CONTENT_URI, values, "_id=?", new String[] { activity.channelId + "" });
	            	
	            }
        	}
        }
    }
}
