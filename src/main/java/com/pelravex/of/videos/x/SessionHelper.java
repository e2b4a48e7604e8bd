/*
 * On the first call, stores session_started in the default preferences and shows dialog 0; later
 * calls, even from new screens, find the flag and do nothing.
 */
package com.pelravex.of.videos.x;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Shows dialog 0 on the app's first session only. */
public final class SessionHelper {

	public static void init(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (!prefs.getBoolean("session_started", false)) {
			prefs.edit().putBoolean("session_started", true).commit();
			activity.showDialog(0);
		}
	}
}
