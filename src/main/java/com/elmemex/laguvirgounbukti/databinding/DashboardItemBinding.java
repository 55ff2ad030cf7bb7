/*
 * Inflates the dashboard_item layout, or wraps an existing view of it, and looks up its root,
 * image and title views once so callers reach them as fields.
 */
package com.elmemex.laguvirgounbukti.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmemex.laguvirgounbukti.AspectRatioImageView;
import com.elmemex.laguvirgounbukti.R;

/** The binding of layout dashboard_item, as the data binding compiler makes it. */
public class DashboardItemBinding extends ViewDataBinding {

	public final ConstraintLayout itemRoot;
	public final AspectRatioImageView itemImage;
	public final TextView itemTitle;

	protected DashboardItemBinding(View root) {
		super(root);
		// findViewById returns null for an id the view lacks, so binding another layout leaves
		// these fields null.
		itemRoot = root.findViewById(R.id.item_root);
		itemImage = root.findViewById(R.id.item_image);
		itemTitle = root.findViewById(R.id.item_title);
	}


	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		// Inflating goes through bind, so both entry points do the same lookups.
		return bind(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
	}


	public static DashboardItemBinding bind(View view) {
		return new DashboardItemBinding(view);
	}
}
