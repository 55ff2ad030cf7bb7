/*
 * Two-step contract for one dashboard item: inflate creates the item's layout binding under the
 * parent, and bind later fills that binding with a title, image resource and imageAspect.
 */
package com.elmemex.laguvirgounbukti;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** Makes and fills the binding of one dashboard item layout. */
public interface ItemBindingUtils {

	ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

	void bind(ViewDataBinding binding, String title, int imageResId, String imageAspect);
}
