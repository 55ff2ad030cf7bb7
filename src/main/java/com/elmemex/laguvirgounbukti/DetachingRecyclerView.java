/*
 * A RecyclerView that drops its adapter as soon as it is detached from its window.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {


	public DetachingRecyclerView(Context context) {
		super(context);
	}
	
	
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public DetachingRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Passing true removes and recycles the current item views along with clearing the
	    // adapter.
	    this.swapAdapter(null, true);
	}

}
