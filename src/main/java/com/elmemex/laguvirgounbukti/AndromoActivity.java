/*
 * Gives every screen the same start. onCreate has the subclass set its layout, hooks up the
 * toolbar when the screen enables one, and queues onDelayedAdLoad for after the first frame. The
 * toolbar lookup only succeeds if the subclass's setContentView() goes through
 * setContentView(int), which stacks the theme's app bar above the screen layout. The options menu
 * adds an optional share action, and ReachabilityChecker decides from getParentClassNamesArray
 * whether the dashboard lists a screen.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Base of every screen. The screen sets its layout in setContentView(); with the toolbar enabled,
 * the layout the theme's app_bar_layout attribute names goes above it and its toolbar becomes the
 * action bar, with Up to the root dashboard when the dashboard lists the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Null unless isToolbarEnabled() was true in onCreate; only then is it looked up and made the
	 * action bar.
	 */
	protected Toolbar toolbar;

	/** True where the window runs activity transitions; the dashboard then names its item views for them. */
	protected boolean sharedElementTransitionsEnabled;


	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup below, since R.id.toolbar only exists once the
		// subclass's layout, with the app bar above it, is in place.
		setContentView();
		// The window knows its features once it has content.
		sharedElementTransitionsEnabled = getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			// getSupportActionBar() is non-null here because setSupportActionBar has just
			// installed the toolbar; the Up arrow it shows is answered under android.R.id.home in
			// onOptionsItemSelected.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Ads load once the first frame is on its way.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// The post can run after the screen has started closing, for example when finish()
				// was called during onCreate; no ad is loaded then.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}


	/**
	 * Puts the app bar layout named by the theme's app_bar_layout attribute above the screen's
	 * layout when the toolbar is enabled.
	 */
	@Override
	public void setContentView(int layoutResID) {
		int appBarLayout = ThemeUtils.resolveAttributeResourceId(getTheme(), R.attr.app_bar_layout);
		// A theme that leaves app_bar_layout unset resolves to 0, and the layout is then set
		// unwrapped, just as when the toolbar is off.
		if (!isToolbarEnabled() || appBarLayout == 0) {
			super.setContentView(layoutResID);
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Inflating into root attaches each layout in turn, so the app bar is the first child at
		// the top and the screen layout follows below it.
		getLayoutInflater().inflate(appBarLayout, root);
		getLayoutInflater().inflate(layoutResID, root);
		super.setContentView(root);
	}


	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}


	/** Called with the colours taken from an app bar image; the plain app bars here have none. */
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
	}


	public void onDelayedAdLoad() {
	}


	/** The screen's own menu is already inflated; shareApp adds the action that shares the app. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareApp) {
		// The subclass inflates its own items before calling this, so the share item is appended
		// after them.
		if (shareApp) {
			inflater.inflate(R.menu.share_app_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up always starts the dashboard instead of finishing this screen.
				startActivity(Dashboard_000.createIntent(this));
				return true;
			case R.id.share_app:
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				// The shared text is the app name, a space, then the store page from
				// AppConfig.getStoreLink.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " " + AppConfig.getStoreLink(this));
				startActivity(Intent.createChooser(intent, getString(R.string.share_app)));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/** Tells whether a screen is reachable from the dashboard, which then is its Up target. */
	public static class ReachabilityChecker {

		/** True when the dashboard lists the screen; one navigation style ("material") is built here. */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			// Compares fully qualified names as Class.getName() gives them, so the parent list
			// must use that form; a name listed twice still counts once.
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}
}
