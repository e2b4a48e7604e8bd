/*
 * Tests the videos screen end to end under Robolectric against stubs/feed.xml. Each test builds
 * the screen with a URL extra, takes the service intent it started and handles it directly, then
 * idles the main looper so broadcasts and change notifications land before it checks list titles,
 * the progress bar, started activities, receivers or dialogs. The provider's feed dedup and
 * DateUtils parsing are checked too.
 */
package com.pelravex.of.videos.x;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class VideosActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<VideosActivity> controller;
	private VideosActivity activity;

	private void start(String url) {
		controller = Robolectric.buildActivity(VideosActivity.class, new Intent().putExtra("URL", url)).setup();
		activity = controller.get();
	}

	/**
	 * getNextStartedService consumes the queue, so false means nothing was started since the last
	 * call; tests use that to prove no refresh began.
	 */
	private boolean runService() {
		Intent service = shadowOf(app).getNextStartedService();
		if (service == null) {
			return false;
		}
		// setupService creates the service before onHandleIntent runs on the test thread.
		Robolectric.setupService(YouTubeService.class).onHandleIntent(service);
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private String listed() {
		// Idling first lets pending requeries reach the list.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		String titles = "";
		for (int i = 0; i < list.getCount(); i++) {
			// Column 1 of each row, followed by ';', gives e.g. 'First video;Second video;' for
			// two rows.
			titles += ((Cursor) list.getItemAtPosition(i)).getString(1) + ";";
		}
		return titles;
	}

	private View progress() {
		return progressIn(activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first search for the first ProgressBar that isShown, meaning it and its ancestors are
	 * visible and attached.
	 */
	private static View progressIn(View view) {
		if (view instanceof ProgressBar && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = progressIn(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void setLastUpdate(String date) {
		ContentValues values = new ContentValues();
		values.put("last_update", date);
		// Rewrites last_update of the screen's own feed row, found by its channelId.
		app.getContentResolver().update(FeedTable.CONTENT_URI, values, "_id=?", new String[] { activity.channelId + "" });
	}

	private String feed() {
		// A file: URI, which the service's URL.openStream reads from the local stub.
		return new File("stubs/feed.xml").toURI().toString();
	}

	@Test
	public void listsTheFeedsVideos() {
		start(feed());
		// Empty until the service has run, since the screen only requests the download.
		assertEquals("", listed());
		assertTrue(runService());
		assertEquals("First video;Second video;", listed());
	}

	@Test
	public void refreshFromTheActionBarShowsProgressAndAddsNoDuplicates() {
		start(feed());
		runService();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals("First video;Second video;", listed());
		// Sending FEED_STARTING by hand shows progress before the service runs; the service's
		// FEED_PROCESSED then hides it.
		app.sendBroadcast(new Intent("com.pelravex.of.videos.x.intent.action.FEED_STARTING").putExtra("URL", feed()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(progress());
		assertTrue(runService());
		assertNull(progress());
		assertEquals("First video;Second video;", listed());
		controller.pause().resume();
		// Resuming right after a refresh starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void automaticRefreshRunsWhenDueAndOneAtATime() {
		start(feed());
		assertTrue(runService());
		controller.pause().resume();
		assertFalse("within five minutes", runService());
		// An old date, an unparseable string and an empty string (the last two give null from
		// parseDate) must each leave the list empty after resume, and resume plus the menu refresh
		// together must queue exactly one service.
		for (String due : new String[] { "2000-01-01 00:00:00", "not a date", "" }) {
			setLastUpdate(due);
			controller.pause().resume();
			assertEquals(due, "", listed());
			assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
			assertTrue(due, runService());
			assertFalse("one refresh at a time", runService());
		}
	}

	@Test
	public void tapPlaysTheVideo() {
		start(feed());
		runService();
		ListView list = activity.getListView();
		// Position 1 is the second video; with nothing handling vnd.youtube, the web watch link
		// opens.
		list.performItemClick(null, 1, 0);
		assertEquals("http://www.youtube.com/watch?v=vid00000002", shadowOf(activity).getNextStartedActivity().getDataString());
		Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:vid00000001"));
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		// Once a handler for the vnd.youtube intent is registered, a tap opens that URI instead.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(youtube, handler);
		list.performItemClick(null, 0, 0);
		assertEquals("vnd.youtube:vid00000001", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void longPressSharesTheLink() {
		start(feed());
		runService();
		ListView list = activity.getListView();
		// The listener is called directly so that its true return can be checked.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://www.youtube.com/watch?v=vid00000001"));
	}

	@Test
	public void helpDialogShowsOnTheFirstSessionOnly() {
		start(feed());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The second screen shares the application's preferences, where session_started is now
		// set, so the dialog count stays at 1.
		start(feed());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void unreadableFeedEndsTheRefreshAndKeepsTheRows() throws Exception {
		// A temporary copy lets the test delete the feed after the first load, so the next
		// download fails.
		File copy = File.createTempFile("feed", ".xml");
		Files.copy(new File("stubs/feed.xml").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		start(copy.toURI().toString());
		runService();
		copy.delete();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(runService());
		// The failed read still ends with FEED_PROCESSED, so no progress shows and the stored rows
		// stay.
		assertNull(progress());
		assertEquals("First video;Second video;", listed());
		// A refresh after the failure still starts a service.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(runService());
	}

	@Test
	public void pauseStopsTheRefreshAndResumeStartsItAgain() {
		start(feed());
		assertNotNull(shadowOf(app).getNextStartedService());
		app.sendBroadcast(new Intent("com.pelravex.of.videos.x.intent.action.FEED_STARTING").putExtra("URL", feed()));
		shadowOf(Looper.getMainLooper()).idle();
		// Pause must hide progress, unregister both receivers and stop the service; resume
		// registers two again and restarts the download.
		controller.pause();
		assertNull(progress());
		assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(YouTubeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.resume();
		assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
		assertTrue(runService());
		// A second screen on another URL is started and paused; the refreshed first screen must
		// still ask for its own feed.
		ActivityController<VideosActivity> first = controller.pause();
		start("http://example.com/other");
		shadowOf(app).getNextStartedService();
		controller.pause();
		first.resume();
		shadowOf(first.get()).clickMenuItem(R.id.refresh);
		assertEquals("back on the first screen", feed(), shadowOf(app).getNextStartedService().getStringExtra("URL"));
	}

	@Test
	public void feedInsertReturnsTheStoredRow() {
		ContentValues values = new ContentValues();
		values.put("link", "http://example.com/feed");
		Uri first = app.getContentResolver().insert(FeedTable.CONTENT_URI, values);
		// The same link gives the same row URI, and a new link gives a new one.
		assertEquals(first, app.getContentResolver().insert(FeedTable.CONTENT_URI, values));
		values.put("link", "http://example.com/other");
		assertNotEquals(first, app.getContentResolver().insert(FeedTable.CONTENT_URI, values));
	}

	@Test
	public void parseDateGivesNullForWhatItCannotParse() {
		// A freshly formatted date parses back; one in another format gives null.
		assertNotNull(DateUtils.parseDate(DateUtils.getCurrentDateString()));
		assertNull(DateUtils.parseDate("12/12/2026"));
	}
}
