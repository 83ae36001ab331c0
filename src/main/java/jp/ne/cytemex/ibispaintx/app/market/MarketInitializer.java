package jp.ne.cytemex.ibispaintx.app.market;

import android.app.Activity;
import android.os.Bundle;

/**
 * Prepares what the market the application comes from needs when a launch screen starts the
 * application. Google Play, this build's market (ApplicationUtil.getMarketType), needs nothing.
 */
public final class MarketInitializer {
    private MarketInitializer() {
    }

    public static void initialize(Activity activity, Bundle savedInstanceState) {
    }
}
