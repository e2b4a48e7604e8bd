/*
 * Implements its base class's hooks for this screen: the feed URL, the list, the item layout,
 * where the adapter is kept, the empty text after a load and the clearing of stored videos.
 */
package com.pelravex.of.videos.x;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

/** The launcher screen: the videos of the feed given by the URL extra, else of feed_url. */
public class VideosActivity extends YouTubeActivityBase {

	private FeedAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout and empty view are set before super.onCreate, so the list already exists when
		// the base class's setup runs.
		setContentView(R.layout.videos);
		getListView().setEmptyView(findViewById(android.R.id.empty));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getFeedUrl() {
		String url = getIntent().getStringExtra("URL");
		return url != null ? url : getString(R.string.feed_url);
	}

	@Override
	protected void setAdapter(FeedAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.video_item;
	}

	@Override
	protected ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	@Override
	protected FeedAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected void onLoadFinished() {
		((TextView) findViewById(android.R.id.empty)).setText(R.string.no_videos);
	}

	@Override
	protected void clearStoredItems() {
		// Deletes only this channel's rows; the provider's change notification then empties the
		// list.
		getContentResolver().delete(VideoTable.CONTENT_URI, "channel_id = ?", new String[] { Long.toString(channelId) });
	}

	@Override
	protected boolean showsHomeAsUp() {
		return false;
	}
}
