/*
 * Callback that hands the listener both the tapped view and its BindingViewHolder.
 */
package com.elmemex.laguvirgounbukti;

import android.view.View;

/** Receives a tap on a dashboard item. */
public interface ItemClickListener {

	void onItemClick(View v, BindingViewHolder holder);
}
