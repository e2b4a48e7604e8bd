/*
 * Shows the stored videos of one feed, keeps them refreshed through YouTubeService, and plays or
 * shares the video at a list position. onCreate and onResume set the static feedUrl, register the
 * start receiver and call refreshFeed. refreshFeed inserts a feed row, sets channelId from the
 * returned uri and uses its last_update column to decide whether to start the service. Broadcasts
 * carrying a matching URL show or hide progress on the refresh menu item. On completion the
 * response receiver requeries videoCursor, hands it to the adapter, unregisters itself and stamps
 * last_update; onPause unregisters both receivers and stops the service.
 */
package com.pelravex.of.videos.x;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class YouTubeActivityBase extends SherlockActivity {
	
	/**
	 * Non-null while a refresh waits for its FEED_PROCESSED broadcast; refreshFeed returns early
	 * as long as it is set.
	 */
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
	/**
	 * Null until onCreateOptionsMenu runs.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a showProgress call made before refreshItem existed, so onCreateOptionsMenu can
	 * apply it later.
	 */
	private boolean progressPending;
	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it once.
	 */
	int themeId = -1;
	Cursor videoCursor = null;
	/**
	 * Stays -1 until refreshFeed reads the feed row id; reloadCursor filters videos by it.
	 */
	long channelId = -1;
	/**
	 * Static so the broadcast receivers can match incoming URL extras against it; set from
	 * getFeedUrl() in onCreate and onResume, so it is the shown screen's.
	 */
	static String feedUrl;
	
	protected abstract String getFeedUrl();
	protected abstract void setAdapter(FeedAdapter adapter);
	protected abstract int getItemLayout();
	protected abstract ListView getListView();
	protected abstract FeedAdapter getAdapter();
	protected abstract void onLoadFinished();
	protected abstract void clearStoredItems();
	protected abstract boolean showsHomeAsUp();
	
	private void registerStartReceiver() {
        // Registers only once; onPause nulls the field so the next onResume registers again.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelravex.of.videos.x.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver(this);
            registerReceiver(startReceiver, filter);
        }   
    }
	
	/**
	 * Replaces videoCursor with a fresh query for the current channelId; callers holding the old
	 * cursor must switch to videoCursor afterwards.
	 */
	final void reloadCursor() {
		
		ContentResolver cr = getContentResolver();
		
		String[] projection = new String[] {
				"_id",  // 0
				"title", // 1
				"video_id", // 2
				"description", 
				"pubdate", 
				"thumb"
		};
		
		String selection = "channel_id = ?";
		
		String[] selectionArgs = new String[] { Long.toString(channelId) };
		
		// The old cursor is released from activity management before it is replaced, so the
		// activity no longer handles it.
		if (videoCursor != null) {
			stopManagingCursor(videoCursor);
			videoCursor.deactivate();
			videoCursor = null;
		}
		
		videoCursor = cr.query(VideoTable.CONTENT_URI, projection, selection, selectionArgs, null);
		startManagingCursor(videoCursor);
		
	}
	
	/**
	 * A negative position is ignored; any other position is assumed to be within videoCursor's
	 * rows.
	 */
	public final void playVideo(int pos) {
		if (pos >= 0) {
			Cursor cursor = videoCursor;
			cursor.moveToPosition(pos);

			String link = "";
			// The video is read by column name, so the projection order does not matter here.
			Integer idIndex = cursor.getColumnIndexOrThrow("video_id");
			String mediaId = cursor.getString(idIndex);
			if (mediaId != null && !mediaId.equals("")) {
				link = "http://www.youtube.com/watch?v=" + mediaId;
			}

			Intent intent = null;

			if (mediaId != null && !mediaId.equals("")) {
				intent = new Intent("android.intent.action.VIEW", Uri.parse("vnd.youtube:" + mediaId));
				intent.putExtra("VIDEO_ID", mediaId);
				List<ResolveInfo> intentActivities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (intentActivities.size() == 0) {
					intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
				}
			} else if (link != null && !link.equals("")) {
				intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
			}

			if (intent != null) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
					try {
						startActivity(intent);
					} catch (Exception e) {
						return;
					}
				}
			}

		}

	}
	
	public final void refreshFeed(boolean manualRequest) {
		
		if (responseReceiver != null) {
			return;
		}
		
		// Without a feed URL there is nothing to fetch, and channelId keeps its value.
		if (feedUrl == null || feedUrl.equals("")) {
			return;
		}
		
		ContentResolver cr = getContentResolver();
		
		ContentValues values = new ContentValues();
		values.put("title", feedUrl);
		values.put("link", feedUrl);
		// The returned uri names the feed row; its id becomes channelId before any video query.
		Uri feedUri = cr.insert(FeedTable.CONTENT_URI, values);
		
		String now = DateUtils.getCurrentDateString();
		
		boolean doItNow = false;
		
		Cursor cursor = cr.query(feedUri, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			
			channelId = ContentUris.parseId(feedUri);
			
			// Automatic refreshes are throttled by last_update; a manual request always refreshes.
			if (!manualRequest) {
				Integer lastUpdateColumn = cursor.getColumnIndexOrThrow("last_update");
				String oldDate = cursor.getString(lastUpdateColumn);
				// An empty last_update, as written below while a refresh runs, forces a refresh.
				if (oldDate == null || oldDate.equals("")) {
					doItNow = true;
				} else {
					
					Date dateToBeNewerThan = DateUtils.parseDate(oldDate);
					
					if (dateToBeNewerThan != null) {
						
						Calendar cal = Calendar.getInstance();
						cal.setTime(dateToBeNewerThan);
						
						// refresh at most every five minutes
						cal.add(Calendar.MINUTE, 5);
						
						// Example: last_update 10:00 gives 10:05; at 10:06 compareTo is negative
						// and the feed reloads, at 10:03 it is positive and the feed is skipped.
						// If now cannot be parsed, result stays -1 and the feed reloads.
						Date dateToBeNewerThan2 = cal.getTime();
						
						Date currentDate = DateUtils.parseDate(now);
						
						int result = -1;
						if (dateToBeNewerThan2 != null && currentDate != null) {
							result = dateToBeNewerThan2.compareTo(currentDate);
						}
						
						if (result < 0) {
							// The last update is more than five minutes before the current time, so reload.
							doItNow = true;
						}
						
					} else {
						doItNow = true;
					}
				}
			} else {
				doItNow = true;
			}
			
			cursor.close();
			
		}
		
		if (doItNow) {
			
			// An automatic refresh clears the stored items first; a manual one keeps them until
			// new data arrives.
			if (!manualRequest) {
				clearStoredItems();
			}
			
			IntentFilter filter = new IntentFilter("com.pelravex.of.videos.x.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered before the service starts so the completion broadcast cannot arrive
            // unheard.
            responseReceiver = new YouTubeResponseReceiver(this);
            registerReceiver(responseReceiver, filter);
            
            // last_update is blanked while the refresh runs; if it is interrupted, the next
            // automatic check sees an empty value and refreshes again.
            ContentValues updateValues = new ContentValues();
            updateValues.put("last_update", "");
            cr.update(FeedTable.CONTENT_URI, updateValues, "_id=?", new String[] { channelId + "" });
            
            Intent updateIntent = new Intent( this, YouTubeService.class );
            updateIntent.putExtra( "URL", feedUrl );
            updateIntent.putExtra("CHANNEL_ID", channelId);
            updateIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService( updateIntent );
            
		} else {
			unregisterResponseReceiver();
		}
		
	}
	
	public final void shareVideo(int pos) {
		if (pos >= 0) {
			
			Cursor cursor = videoCursor;
			cursor.moveToPosition(pos);
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
				
			Integer index = cursor.getColumnIndexOrThrow("video_id");
			String mediaId = cursor.getString(index);
			
			String link = "http://www.youtube.com/watch?v=" + mediaId;
			if (link != null && !link.equals("")) {
				link = link + ": ";
			}
				
			sendIntent.putExtra(Intent.EXTRA_TEXT, link);
			Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
			startActivity(shareIntent);
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// The helper runs before the default back handling.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Set before refreshFeed and the receivers, which compare incoming URLs with it.
		feedUrl = getFeedUrl();
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar ab = getSupportActionBar();
		
		if (ab != null) {
			ActionBarHelper.setDisplayOptions(ab, false, showsHomeAsUp());
			ActionBarHelper.applyTheme(this, ab, themeId);
		}
		
		registerStartReceiver();
		
		// Runs before reloadCursor because it sets channelId, which the video query uses.
		refreshFeed(false);
		
		if (feedUrl != null && !feedUrl.equals("")) {

			reloadCursor();
			
			FeedAdapter adapter = new FeedAdapter(this, videoCursor, getListView(), getItemLayout());
			setAdapter(adapter);
			
		}
	        
        // Requires the subclass layout to contain a LinearLayout with id contentLayout.
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        SessionHelper.init(this);
        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        // Dialog id 0 is the only one built here; others go to the default handling.
        case 0: {
        	return DialogFactory.createDialog(this);
        }}
        return super.onCreateDialog(id);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
    	ActionBarHelper.inflateMenu(getSupportMenuInflater(), menu);
        
        refreshItem = menu.findItem(R.id.refresh);
        
        // Applies a progress request that arrived before the menu existed.
        if (progressPending) {
			showProgress();
		}
        
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
		
		LifecycleHelper.onDestroy(this);
    	
		super.onDestroy();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean result = false;
    	
        switch (item.getItemId()) {
        	case R.id.refresh:
        		// A manual refresh bypasses the five-minute throttle and keeps the stored items.
        		refreshFeed(true);
        		result = true;
        		break;
        	default:
        		// Other items go first to the helper, then to the default handling.
        		if (ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
        			return true;
        		}
        }
        
        return result;
    }
    
    @Override
    protected void onPause() {
    	
    	LifecycleHelper.onPause(this);
    	
    	super.onPause();

        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        
        // Dropping the receiver and stopping the service abandons any refresh in flight;
        // last_update stays empty, so onResume refreshes again.
        unregisterResponseReceiver();
        
        // hideProgress also calls onLoadFinished, so subclasses see the load end here.
        hideProgress();
        
        Intent updateIntent = new Intent( this, YouTubeService.class );
        stopService( updateIntent );
        
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    	
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		LifecycleHelper.onResume(this);
		
		// feedUrl is shared by every subclass, so the screen being resumed resets it to its own
		// URL.
		feedUrl = getFeedUrl();
		
		registerStartReceiver();
		
		refreshFeed(false);
		
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    
	    LifecycleHelper.onStart(this);
		
		// Reapplies the resolved theme each time the activity becomes visible.
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
		
	}

	@Override
	protected void onStop() {
		
		super.onStop();
		
		LifecycleHelper.onStop(this);
		
	}
	
	protected final void unregisterResponseReceiver() {
		// Does nothing when no receiver is registered; nulling the field reopens refreshFeed.
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	protected final void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The menu is shown now, so no request is pending any more.
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	protected final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// Called even when the menu item is missing, so subclasses always learn that loading
		// ended.
		onLoadFinished();
		progressPending = false;
	}

	public static class YouTubeResponseReceiver extends BroadcastReceiver {

	    final YouTubeActivityBase activity;

	    public YouTubeResponseReceiver(YouTubeActivityBase activity) {
	        this.activity = activity;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	String url = intent.getStringExtra("URL");
	        boolean isStarting = intent.getBooleanExtra("STARTING", false);

	        // A FEED_STARTING action shows progress without checking the URL.
	        if (intent.getAction().equals("com.pelravex.of.videos.x.intent.action.FEED_STARTING")) {
	            activity.showProgress();
	        } else {

	        	// Ignores broadcasts for other feeds; the STARTING extra tells a begun refresh
	        	// from a finished one.
	        	if (url != null && url.equals(YouTubeActivityBase.feedUrl)) {

		            if (isStarting) {
		            	activity.showProgress();
		            } else {
		            	activity.hideProgress();
		            	// reloadCursor replaces videoCursor, so the adapter gets the new cursor
		            	// through changeCursor.
		            	activity.reloadCursor();

		            	FeedAdapter adapter = activity.getAdapter();

		            	if (adapter != null) {
		    				adapter.changeCursor(activity.videoCursor);
		    				adapter.notifyDataSetChanged();
		    			}

		            	// Unregistering here lets the next refreshFeed start a new refresh.
		            	activity.unregisterResponseReceiver();

		            	String now = DateUtils.getCurrentDateString();

		        		ContentResolver cr = activity.getContentResolver();

		        		ContentValues values = new ContentValues();
		                values.put("last_update", now);
		                // The completion time becomes last_update, which the five-minute check in
		                // refreshFeed reads.
		                cr.update(FeedTable.CONTENT_URI, values, "_id=?", new String[] { activity.channelId + "" });

		            }
	        	}
	        }
	    }
	}

	public static class YouTubeStartReceiver extends BroadcastReceiver {

	    final YouTubeActivityBase activity;

	    public YouTubeStartReceiver(YouTubeActivityBase activity) {
	        this.activity = activity;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	String url = intent.getStringExtra("URL");

	        // Only start broadcasts for the feed shown on this screen turn on progress.
	        if (url != null && url.equals(YouTubeActivityBase.feedUrl)) {
		        activity.showProgress();
	        }

	    }

	}

}
