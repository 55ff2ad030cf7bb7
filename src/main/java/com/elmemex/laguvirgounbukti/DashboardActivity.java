/*
 * Builds the dashboard screen: onCreate takes the grid view, applies the optional background,
 * sizes a GridLayoutManager from getSpanCount(), adds even spacing when a decoration type is set
 * and installs the subclass's adapter. Subclasses answer every layout choice through the abstract
 * hooks, which are read during onCreate. The options menu and the delayed ad load are handed on to
 * AndromoActivity with the share and ad flags.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;

/**
 * A screen showing a grid of the dashboard's items, laid out from the subclass's hooks, with an
 * optional action that shares the app.
 */
public abstract class DashboardActivity extends AndromoActivity {

	protected abstract boolean isRootDashboard();

	public abstract String[] getClassNamesArray(Context con);

	protected abstract boolean getShowAdsOnDashboard();

	protected abstract int getLayoutStyle();

	protected abstract boolean isShareActionEnabled();

	protected abstract DashboardAdapter createAdapter();

	/** True: the column count follows the screen width and the span sizes; false: getLayoutColumns(). */
	protected abstract boolean getLayoutMatchNaturalSpanSize();

	/** Widest item in dp; 0 for no limit. */
	protected abstract float getLayoutMaxSpanSize();

	/** Narrowest item in dp. */
	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract int getLayoutMaxSpansLandscape();

	/** 0 for none; otherwise a space of getDecorationSize() dp around each item. */
	protected abstract int getDecorationType();

	protected abstract float getDecorationSize();

	protected abstract boolean getBackgroundImageEnabled();

	protected abstract int getBackgroundImageDrawableId();

	protected abstract int getLayoutColumns();

	protected abstract boolean isHiddenActivity();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView grid = findViewById(R.id.dashboard_grid);
		if (getBackgroundImageEnabled()) {
			grid.setBackgroundResource(getBackgroundImageDrawableId());
		}
		// The column count is worked out once, here, from the configuration current at creation.
		grid.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
		if (getDecorationType() != 0) {
			// The decoration size is in dp and is turned into whole pixels for the screen's
			// density; every side of every item gets the same inset, so neighbouring items end up
			// two insets apart.
			final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDecorationSize(), getResources().getDisplayMetrics()));
			grid.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					outRect.set(space, space, space, space);
				}
			});
		}
		grid.setAdapter(createAdapter());
	}


	private int getSpanCount() {
		if (!getLayoutMatchNaturalSpanSize()) {
			return getLayoutColumns();
		}
		Configuration config = getResources().getConfiguration();
		// Example: a 400 dp wide screen with a 120 dp minimum gives 3 columns; a 150 dp maximum
		// gives ceil(400/150) = 3, and the larger of the two is kept; a portrait cap of 4 and a
		// minimum of 2 then leave 3.
		int spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
		if (getLayoutMaxSpanSize() > 0) {
			spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
		}
		int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		// When the minimum span count and the orientation's cap disagree, the minimum wins.
		return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		if (getShowAdsOnDashboard()) {
			AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
		}
	}
}
