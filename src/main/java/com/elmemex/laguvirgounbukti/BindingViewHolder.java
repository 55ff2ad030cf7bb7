/*
 * Pairs a RecyclerView item with its data binding; the item's view is the binding's root, so
 * adapters reach the bound views through binding.
 */
package com.elmemex.laguvirgounbukti;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/** A list item's holder, with the binding of its views. */
public class BindingViewHolder extends RecyclerView.ViewHolder {

	public final ViewDataBinding binding;

	public BindingViewHolder(ViewDataBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
