/*
 * Keeps only the root view and returns it from getRoot; the library class also tracks and runs
 * bindings, which this one never does.
 */
package android.databinding;

import android.view.View;

/**
 * Stand-in for the data binding runtime's ViewDataBinding, which no registry here serves: it only
 * holds the root view of a hand-written binding, the one member the app uses.
 */
public abstract class ViewDataBinding {

	private final View root;

	protected ViewDataBinding(View root) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}
}
