/*
 * Binds rows of a videos cursor to list items and hands each tap or long press back to the
 * activity as a list position.
 */
package com.pelravex.of.videos.x;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/** Shows the videos in the list; a tap plays a video, a long press shares it. */
public class FeedAdapter extends SimpleCursorAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private final YouTubeActivityBase activity;

	public FeedAdapter(YouTubeActivityBase activity, Cursor cursor, ListView listView, int itemLayout) {
		// The three columns fill the three views pairwise; FLAG_AUTO_REQUERY makes the cursor
		// requery when its content changes.
		super(activity, itemLayout, cursor, new String[] { "title", "pubdate", "description" },
				new int[] { R.id.title, R.id.pubdate, R.id.description }, FLAG_AUTO_REQUERY);
		this.activity = activity;
		// Creating the adapter is enough: it installs itself as the list's adapter and as both
		// listeners.
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.playVideo(position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		activity.shareVideo(position);
		// True consumes the long press.
		return true;
	}
}
