/*
 * Opens the store link from the Market132852_sublink string, picking its form by which store
 * IntentUtils detects. Each branch passes a primary link and a fallback web link to
 * IntentUtils.openWithFallback.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Context;
import android.widget.Toast;

public class Market132852 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();

		String link = appContext.getResources().getString(R.string.Market132852_sublink);

        if (IntentUtils.isAmazonStore()) {
            String id = IntentUtils.extractAppId(link);

            // An empty extracted app id shows a toast instead of opening anything.
            if (id.length() > 0)
                IntentUtils.openWithFallback(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (IntentUtils.isAlternateStore()) {
            link = IntentUtils.getAlternateStoreLink(context, link);

            // A null or empty alternate link does nothing, with no toast.
            if (link != null && !link.equals(""))
                IntentUtils.openWithFallback(context, link, link);
        } else
            IntentUtils.openWithFallback(context, "market://" + link, link.startsWith("details?") || link.startsWith("developer?") ? "http://play.google.com/store/apps/" + link : link.startsWith("dev?") ? "https://play.google.com/store/apps/" + link : "http://play.google.com/store/" + link);
	}
}
