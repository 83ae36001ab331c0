/*
 * Holds an activity and a native instance address for interstitial handling. The availability and
 * display queries answer false, and the lifecycle, start and close calls return without acting.
 * The one query that reflects real device state is the network check, which defers to
 * ApplicationUtil.
 */
package jp.ne.cytemex.ibispaintx.app.advertisement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

public class InterstitialAdManager {
    private Activity activity = null;
    private long instanceAddress = 0;

    public InterstitialAdManager() {
    }

    /**
     * Chains to the no-argument constructor first, so any setup added there also runs for
     * activity-backed instances.
     */
    public InterstitialAdManager(Activity activity) {
        this();

        this.activity = activity;
    }

    public void displayAdMobInterstitial() {
    }

    /**
     * Always false, so a caller that checks this before displayAdMobInterstitial never goes on to
     * display.
     */
    public boolean isAdMobInterstitialAvailable() {
        return false;
    }

    public boolean isDisplayingCreative() {
        return false;
    }

    /**
     * Reflects the live connection state, so two calls can disagree if connectivity changes
     * between them.
     */
    public boolean isInternetAvailable() {
        return ApplicationUtil.isNetworkConnected();
    }

    public void onActivityCreate(Bundle savedInstanceState) {
    }

    public void onActivityDestroy() {
    }

    public void onActivityPause() {
    }

    public void onActivityRestart() {
    }

    public void onActivityResume() {
    }

    public void onActivityRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onActivitySaveInstanceState(Bundle outState) {
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
    }

    public void onAdMobInitialize() {
    }

    /**
     * Returns false for every request code, so callers keep the result for their own handling.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onCloseInterstitial() {
    }

    public void start(boolean demo) {
    }

    public void setInstanceAddress(long instanceAddress) {
        this.instanceAddress = instanceAddress;
    }
}
