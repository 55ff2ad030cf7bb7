/*
 * Inflates and fills dashboard_item for DashboardAdapter, which only handles it as a
 * ViewDataBinding.
 */
package com.elmemex.laguvirgounbukti;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.elmemex.laguvirgounbukti.databinding.DashboardItemBinding;

/** Binds the dashboard_item layout: its title, and its image loaded by Glide at the given aspect. */
public class DashboardItemBindingUtils implements ItemBindingUtils {

	@Override
	public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
		// Not attached to parent here, since RecyclerView attaches item views itself.
		return DashboardItemBinding.inflate(inflater, parent, false);
	}


	@Override
	public void bind(ViewDataBinding binding, String title, int imageResId, String imageAspect) {
		DashboardItemBinding item = (DashboardItemBinding) binding;
		item.itemTitle.setText(title);
		((ConstraintLayout.LayoutParams) item.itemImage.getLayoutParams()).dimensionRatio = imageAspect;
		Glide.with(item.itemImage.getContext()).load(imageResId).into(item.itemImage);
	}
}
