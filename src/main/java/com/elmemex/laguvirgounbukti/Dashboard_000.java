/*
 * Sets up a root dashboard on top of DashboardActivity. The overridden getters each hand the base
 * class a fixed choice of layout, grid, decoration, toolbar, ads and analytics. A tap on an item
 * arrives through the holder form of onItemClick, which uses the tapped position as an index into
 * the activity_000_classes string array and starts that class. The start is either plain or a
 * shared-element scene transition built from the item's image and title, the window bar
 * backgrounds and the toolbar. After any start, the static DashboardAnimationState fields are
 * reset. The item binding helper lives in a static field shared by every instance.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmemex.laguvirgounbukti.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemBindingProvider {
	
	
	private boolean animationsEnabled = true;
	private boolean transitionsEnabled = true;
	

	@Override
	protected boolean isRootDashboard() {
		return true;
	}
	

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Dashboard_000_activity_title);
	}
	
	
	@Override
	public String[] getClassNamesArray(Context con) {
		return con.getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	public String[] getParentClassNamesArray() {
		// Returns the same array as getClassNamesArray, but read through this activity's own
		// resources rather than a passed context.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		// isRootDashboard returns true here, so this is always false and the short-circuit means
		// the reachability checker is never consulted.
		return (!this.isRootDashboard() && reachabilityChecker.isReachable(this, "material"));
	}
	
	
	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}
	

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.material_dashboard_vertical_main);
	}
	
    
	@Override
	protected int getLayoutStyle() {
		return 2;
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	
	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}
	
	
	@Override
	protected DashboardAdapter createAdapter() {
		// This activity serves as both adapter callbacks, since it implements ItemClickListener
		// and ItemBindingProvider; the "16:9" string is passed through unchanged.
		return new DashboardAdapter(this, this, "16:9");
	}


	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}
	
	
	@Override
	protected float getLayoutMaxSpanSize() {
		return 0;
	}


	@Override
	protected float getLayoutMinSpanSize() {
	    return 180.0f;
	}
	
	
	@Override
	protected int getLayoutMinSpans() {
	    return 2;
	}


	/**
	 * Portrait is capped at 3 spans and landscape at 8, against a minimum of 2 from
	 * getLayoutMinSpans.
	 */
	@Override
	protected int getLayoutMaxSpansPortrait() {
	    return 3;
	}


	@Override
	protected int getLayoutMaxSpansLandscape() {
	    return 8;
	}


	@Override
	protected int getDecorationType() {
	    return 1;
	}


	@Override
	protected float getDecorationSize() {
		return 1;
	}


	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}


	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}


	@Override
	protected int getLayoutColumns() {
		return 4;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The title uses the same string resource that getActivityTitleForAnalytics reports.
		this.setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	
	@Override
	protected boolean isHiddenActivity() {
		return false;
	}
	
	
	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// The helper is created on first call and kept in a static field, so later calls and other
		// instances get the same object.
		if (itemBindingHelper == null) {
			itemBindingHelper = new DashboardItemBindingUtils();
		}
		return itemBindingHelper;
	}
	

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}
	
	
	public DashboardItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
		// Class.cast throws ClassCastException for a binding of another type and returns null for
		// a null binding.
		return DashboardItemBinding.class.cast(binding);
	}
	
	
    public static Intent createIntent(Context context) {
    	Intent intent = new Intent(context, Dashboard_000.class);
    	// With CLEAR_TOP, an instance of this dashboard already in the task is brought forward and
    	// the activities above it are finished, rather than a second copy being stacked.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
	
	
    @Override
	public void onItemClick(View v, BindingViewHolder holder) {
		// Unpacks the holder into position, stable id and binding; the id later makes each item's
		// transition names unique.
		this.onItemClick(v, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}
    
    
	public void onItemClick(View v, int position, final long id, final ViewDataBinding binding) {
    	this.getResources().getStringArray(R.array.activity_000_titles);
    	final String[] classnameArray = this.getResources().getStringArray(R.array.activity_000_classes);
    	// No position (a holder being updated) and positions past the end of the class array are
    	// ignored and nothing is started.
    	if (position >= 0 && position < classnameArray.length) {
    		String className = classnameArray[position];
    		
    		if (this.sharedElementTransitionsEnabled) {
    			// Reads the app_bar_layout attribute from the target activity's theme. The switch
    			// turns it into two flags, and any other layout leaves both false, which means a
    			// standard bar with an image.
    			int layoutResId = ThemeUtils.resolveAttributeResourceId(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
    			boolean useCollapsingToolbar = false;
    			boolean noImage = false;
    	    	switch (layoutResId) {
					case R.layout.collapsing_app_bar_no_image:
						useCollapsingToolbar = true;
						noImage = true;
						break;
					case R.layout.standard_app_bar_no_image:
						noImage = true;
						break;
					case R.layout.collapsing_app_bar_with_image:
						useCollapsingToolbar = true;
						break;
    	    	}
    			
    			// Assumes the adapter built a DashboardItemBinding; any other binding type throws
    			// ClassCastException here.
    			final DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
    			
    			ConstraintLayout itemRoot = itemBinding.itemRoot;
				if (itemRoot != null) {
					// With id 7, for example, the names become "item_root_7" and "item_image_7",
					// so views of different items never share a name.
					ViewCompat.setTransitionName(itemRoot, "item_root_" + id);
				}
				ImageView iv = itemBinding.itemImage;
				if (iv != null) {
					ViewCompat.setTransitionName(iv, "item_image_" + id);
				}
				
				View decorStatusBar = this.findViewById(android.R.id.statusBarBackground);
				View decorNavBar = this.findViewById(android.R.id.navigationBarBackground);
				
				// At most five pairs are added below: image, title, status bar, navigation bar and
				// toolbar.
				List<Pair> list = new ArrayList<Pair>(8); 
				
				if (iv != null) {
					// A plain ColorDrawable counts as having no real image, just as a noImage
					// target does.
					if (iv.getDrawable() instanceof ColorDrawable || noImage) {
						// do this if no image is used in transition
						list.add(Pair.create(iv, "app_bar_layout"));
					} 
					else {
						list.add(Pair.create(iv, "activity_image"));
					}
				}
				TextView tv = itemBinding.itemTitle;
				if (tv != null) {
					ViewCompat.setTransitionName(tv, "item_title_" + id);
					// The title lands on "collapsing_toolbar" only for the two collapsing layouts;
					// every other layout uses "toolbar".
					if (useCollapsingToolbar) {
						list.add(Pair.create(tv, "collapsing_toolbar"));
					} else {
						list.add(Pair.create(tv, "toolbar"));
					}
				}
				// A window that draws no bar backgrounds has no such views, and a null shared element
				// is refused.
				if (decorStatusBar != null) list.add(Pair.create(decorStatusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME)); 
				if (decorNavBar != null) list.add(Pair.create(decorNavBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
    			list.add(Pair.create(this.toolbar, "toolbar"));
				
				// The pairs go in the order added, and the resulting bundle carries the transition
				// into the started activity.
				Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, list.toArray(new Pair[list.size()])).toBundle();
				
				NavigationUtils.startActivity(this, className, options);
				
    		} else {
    			// Without shared-element transitions, the target starts with no options bundle.
    			NavigationUtils.startActivity(this, className, null);    			
    		}

			// reset the dashboard's item animation state
			DashboardAnimationState.animateItems = false;
			// These fields are reset only after an activity was started, in either branch; a tap
			// at an out-of-range position leaves them unchanged.
			DashboardAnimationState.lastPosition = 0;
    	}
	}


	@SuppressWarnings("unused")
	private void unbindDrawables(View view) {
		// Walks the tree depth-first, detaching each background drawable's callback. It then
		// removes all children of each group after they have been visited, so the tree below the
		// given view ends up empty. A null view does nothing.
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}
	
	
	private static final boolean rootDashboard = true;
	private static DashboardItemBindingUtils itemBindingHelper = null;
	/**
	 * Shared static instance, read only from isParentReachable.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

}
