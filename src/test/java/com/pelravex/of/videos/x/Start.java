/*
 * Launches the screen under Robolectric with the feed.url property as the URL extra, handles the
 * service intent it started by hand, then dumps the adapter's rows and renders the window to a
 * PNG.
 */
package com.pelravex.of.videos.x;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app on the feed at -Dfeed.url, prints the listed rows and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("URL", System.getProperty("feed.url"));
		VideosActivity activity = Robolectric.buildActivity(VideosActivity.class, launch).setup().get();
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		// Robolectric records startService without running it, so the intent is handled directly
		// on a created service.
		Robolectric.buildService(YouTubeService.class, service).create().get().onHandleIntent(service);
		// Idling delivers the service's broadcasts and change notifications before the rows are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		Cursor rows = activity.getAdapter().getCursor();
		// Rewinds first, since the adapter may have left the cursor on a later row.
		rows.moveToPosition(-1);
		while (rows.moveToNext()) {
			System.out.println(rows.getString(1) + " | " + rows.getString(2) + " | " + rows.getString(4));
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
