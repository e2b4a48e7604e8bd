/*
 * Runs one feed download per intent on the IntentService worker thread, pulls video fields out of
 * each Atom entry and inserts the ones the channel doesn't have yet. With REMOVE_ITEMS_NOT_IN_FEED
 * it then deletes that channel's rows whose video_id the feed no longer lists. Both broadcasts
 * carry the URL extra.
 */
package com.pelravex.of.videos.x;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads a YouTube channel's Atom feed at the URL extra into VideoTable under CHANNEL_ID. Broadcasts
 * FEED_STARTING as it begins and always ends with FEED_PROCESSED, also when the feed can't be read.
 */
public class YouTubeService extends IntentService {

	public YouTubeService() {
		super("YouTubeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		sendBroadcast(new Intent("com.pelravex.of.videos.x.intent.action.FEED_STARTING").putExtra("URL", url));
		try {
			InputStream in = new URL(url).openStream();
			try {
				// A missing CHANNEL_ID gives -1, and rows are then stored under channel -1.
				readFeed(in, intent.getLongExtra("CHANNEL_ID", -1), intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
			} finally {
				// Closing in finally still lets a parse error reach the catch below.
				in.close();
			}
		} catch (Exception e) {
			// An unreadable feed leaves the stored rows as they are.
		} finally {
			sendBroadcast(new Intent("com.pelravex.of.videos.x.intent.action.FEED_PROCESSED")
					.putExtra("URL", url).putExtra("STARTING", false));
		}
	}

	private void readFeed(InputStream in, long channelId, boolean removeItemsNotInFeed) throws Exception {
		ContentResolver cr = getContentResolver();
		String channel = Long.toString(channelId);
		Set<String> inFeed = new HashSet<String>();
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces off, prefixed names such as yt:videoId arrive as written and are matched
		// as plain strings.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		// Non-null only inside an entry, so tags outside one, such as the feed's own title, are
		// skipped.
		ContentValues values = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if (name.equals("entry")) {
					values = new ContentValues();
					values.put("channel_id", channelId);
				} else if (values == null) {
					continue;
				} else if (name.equals("yt:videoId")) {
					// nextText reads the element's text and leaves the parser on its end tag.
					values.put("video_id", parser.nextText());
				} else if (name.equals("title")) {
					values.put("title", parser.nextText());
				} else if (name.equals("published")) {
					values.put("pubdate", parser.nextText());
				} else if (name.equals("media:description")) {
					values.put("description", parser.nextText());
				} else if (name.equals("media:thumbnail")) {
					values.put("thumb", parser.getAttributeValue(null, "url"));
				}
			} else if (event == XmlPullParser.END_TAG && name.equals("entry")) {
				// For an entry with video_id abc under channel 3, a row is inserted only if none
				// has channel 3 and abc, so refreshes add no duplicates.
				String videoId = values.getAsString("video_id");
				inFeed.add(videoId);
				Cursor stored = cr.query(VideoTable.CONTENT_URI, null, "channel_id = ? AND video_id = ?", new String[] { channel, videoId }, null);
				if (!stored.moveToFirst()) {
					cr.insert(VideoTable.CONTENT_URI, values);
				}
				stored.close();
				values = null;
			}
		}
		// Runs after the whole feed is read: stored ids a, b and c with a feed listing a and c
		// deletes b.
		if (removeItemsNotInFeed) {
			Cursor stored = cr.query(VideoTable.CONTENT_URI, new String[] { "video_id" }, "channel_id = ?", new String[] { channel }, null);
			while (stored.moveToNext()) {
				if (!inFeed.contains(stored.getString(0))) {
					cr.delete(VideoTable.CONTENT_URI, "channel_id = ? AND video_id = ?", new String[] { channel, stored.getString(0) });
				}
			}
			stored.close();
		}
	}
}
