/*
 * CONTENT is the only placement, and it is what the two-argument AdLoader.loadAd passes.
 */
package com.elmemex.laguvirgounbukti;

/**
 * Stand-in for the ad types of the ad loader (see AdLoader): ads are not rebuilt, this only names
 * where an ad would go.
 */
public final class AdType {

	private AdType() {
	}

	public enum AdPlacement {
		CONTENT
	}
}
