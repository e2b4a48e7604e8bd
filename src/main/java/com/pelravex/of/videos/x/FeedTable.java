package com.pelravex.of.videos.x;

import android.net.Uri;

/** The feeds table of FeedProvider: _id, title, link, last_update. */
public final class FeedTable {
	/**
	 * The authority must be FeedProvider's, and the last segment is the table name it queries.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.pelravex.of.videos.x/feeds");
}
