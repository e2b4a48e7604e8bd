/*
 * Builds the help dialog with the app name as title, the help text as message and an OK button
 * that just dismisses it.
 */
package com.pelravex.of.videos.x;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Dialog 0: how the videos screen is used. */
public final class DialogFactory {

	public static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.help)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
