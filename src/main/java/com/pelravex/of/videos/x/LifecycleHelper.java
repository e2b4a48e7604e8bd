package com.pelravex.of.videos.x;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks the videos screens call at each step of their lifecycle. The app uses no ad, analytics or
 * other outside service, so none of them has anything to do.
 */
public final class LifecycleHelper {

	/**
	 * Every hook is empty, so calling them in any order, or not at all, changes nothing.
	 */
	public static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}
}
