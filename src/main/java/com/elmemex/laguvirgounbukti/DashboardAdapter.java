/*
 * Supplies the dashboard grid: the constructor reads the titles and image resource ids once, the
 * item count follows the number of class names, and each item is inflated and filled through the
 * activity's ItemBindingUtils. Taps are forwarded with the holder so the listener can look up its
 * position, and first-time fade-ins are tracked in DashboardAnimationState.
 */
package com.elmemex.laguvirgounbukti;

import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard's items: one per entry of the dashboard's class names, titled from
 * activity_000_titles with its image from activity_000_images. A tap goes to the listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {

	private final ItemBindingUtils bindingUtils;
	private final ItemClickListener listener;
	private final String imageAspect;
	private final String[] titles;
	private final int[] imageIds;

	/**
	 * @param imageAspect the item image's width:height, as "16:9"
	 */
	public <A extends DashboardActivity & ItemBindingProvider> DashboardAdapter(A activity, ItemClickListener listener, String imageAspect) {
		this.bindingUtils = activity.getItemBindingUtils();
		this.listener = listener;
		this.imageAspect = imageAspect;
		this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
		// The TypedArray is copied into a plain int array and recycled at once; an entry missing
		// from activity_000_images gives 0.
		TypedArray images = activity.getResources().obtainTypedArray(R.array.activity_000_images);
		this.imageIds = new int[activity.getClassNamesArray(activity).length];
		for (int i = 0; i < imageIds.length; i++) {
			imageIds[i] = images.getResourceId(i, 0);
		}
		images.recycle();
		// Ids are the positions, which stay stable because the item list does not change after
		// construction.
		setHasStableIds(true);
	}


	@Override
	public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final BindingViewHolder holder = new BindingViewHolder(bindingUtils.inflate(LayoutInflater.from(parent.getContext()), parent));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(v, holder);
			}
		});
		return holder;
	}


	@Override
	public void onBindViewHolder(BindingViewHolder holder, int position) {
		bindingUtils.bind(holder.binding, titles[position], imageIds[position], imageAspect);
		// Items fade in the first time they show, until a tap leaves the dashboard.
		if (DashboardAnimationState.animateItems && position >= DashboardAnimationState.lastPosition) {
			holder.itemView.setAlpha(0f);
			// Each item waits 50 ms per position before its 300 ms fade, so position 4 starts
			// after 200 ms; raising lastPosition keeps items that are bound again on scrolling
			// back from fading a second time.
			holder.itemView.animate().alpha(1f).setStartDelay(position * 50L).setDuration(300);
			DashboardAnimationState.lastPosition = position + 1;
		}
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public int getItemCount() {
		return imageIds.length;
	}
}
