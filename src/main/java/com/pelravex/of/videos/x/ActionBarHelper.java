package com.pelravex.of.videos.x;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/** The action bar of the videos screens: its colour (the theme id), options and menu. */
public final class ActionBarHelper {

	/**
	 * The activity is ignored: the theme id is always the action_bar colour resource.
	 */
	public static int getThemeId(Activity activity) {
		return R.color.action_bar;
	}

	public static void applyTheme(Activity activity, ActionBar ab, int themeId) {
		refreshTheme(ab, themeId);
	}

	public static void refreshTheme(ActionBar ab, int themeId) {
		// themeId goes to getColor, so it must be a colour resource id, not a style or theme.
		ab.setBackgroundDrawable(new ColorDrawable(ab.getThemedContext().getResources().getColor(themeId)));
	}

	public static void setDisplayOptions(ActionBar ab, boolean useLogo, boolean homeAsUp) {
		ab.setDisplayUseLogoEnabled(useLogo);
		ab.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void inflateMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.videos, menu);
	}

	/** Home finishes the screen; other items are left to the caller. */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		// Only Home is consumed; a false return lets the caller handle the item.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
