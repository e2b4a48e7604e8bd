package com.pelravex.of.videos.x;

import android.net.Uri;

/** The videos table of FeedProvider: _id, channel_id, title, video_id, description, pubdate, thumb. */
public final class VideoTable {
	/**
	 * Same authority as FeedTable; videos is the table name FeedProvider queries.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.pelravex.of.videos.x/videos");
}
