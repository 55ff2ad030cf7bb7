/*
 * Single accessor through which a dashboard adapter gets its item binding helper.
 */
package com.elmemex.laguvirgounbukti;

/** Hands the dashboard adapter the helper that makes and fills its item bindings. */
public interface ItemBindingProvider {

	ItemBindingUtils getItemBindingUtils();
}
