/*
 * Keeps the feeds and videos tables in one SQLite file and serves them by URI, with the path
 * naming the table: query reads its first segment, the other operations read the last. Query
 * cursors watch their URI and delete notifies it, so a list over the videos URI reloads after rows
 * are removed. Feed inserts look up the link first, so one link keeps one row.
 */
package com.pelravex.of.videos.x;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Serves FeedTable and VideoTable from one SQLite database. A path of table/id selects that row.
 */
public class FeedProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The database file is created or opened lazily, on the first getReadableDatabase or
		// getWritableDatabase call, which is when onCreate below builds both tables.
		helper = new SQLiteOpenHelper(getContext(), "videos.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY, title TEXT, link TEXT, last_update TEXT)");
				db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT, "
						+ "video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// A second segment overrides any caller selection: videos/7 queries _id=7.
		if (path.size() > 1) {
			selection = "_id=?";
			selectionArgs = new String[] { path.get(1) };
		}
		Cursor cursor = helper.getReadableDatabase().query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** A feed whose link is stored already is not added again: its row's URI is returned. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// -1 means no stored row was found, and only then is a row inserted.
		long id = -1;
		// Compares with the bare feeds URI; inserting link X twice returns the same feeds/<id>
		// both times.
		if (uri.equals(FeedTable.CONTENT_URI)) {
			Cursor cursor = db.query("feeds", new String[] { "_id" }, "link=?", new String[] { values.getAsString("link") }, null, null, null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		if (id == -1) {
			id = db.insert(uri.getLastPathSegment(), null, values);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Lists showing the table are told, so videos cleared before a refresh leave the list.
		int count = helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
