/*
 * Gives the app a FrameLayout that satisfies AdBannerHolder, so layouts and activities can place
 * it and call its lifecycle and banner methods as they would on any banner holder. Every
 * lifecycle, banner and configuration call returns without acting. The attach and detach overrides
 * only forward to FrameLayout, so the view lays out its children as a plain frame.
 */
package jp.ne.cytemex.ibispaintx.app.advertisement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ads.AdBannerHolder;
import ads.AdPublisher;

/**
 * Banner container that can be created from code or inflated from XML. Its size query always
 * reports 0 x 0 and its publisher is always AdPublisher.None.
 */
public class AdBannerHolderView extends FrameLayout implements AdBannerHolder {
    /**
     * Both constructors end in initialize, so a view built in code and one inflated from XML (the
     * two-argument form) are set up the same way.
     */
    public AdBannerHolderView(Context context) {
        super(context);
        initialize(context);
    }

    public AdBannerHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Static, and its result does not depend on any of the three arguments; a new Point is built
     * on each call, so a caller may change it without affecting other callers.
     */
    public static Point getAdSize(AdPublisher publisher, boolean initializeRequired, boolean forcePortrait) {
        return new Point(0, 0);
    }

    private void initialize(Context context) {
    }

    public void onCreate(Bundle state) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public void setAlignment(int alignment) {
    }

    @Override
    public void setHasBottomMargin(boolean hasBottomMargin) {
    }

    @Override
    public void setHasTopMargin(boolean hasTopMargin) {
    }

    @Override
    public void setActivity(Activity activity) {
    }

    public AdPublisher getAdPublisher() {
        return AdPublisher.None;
    }

    @Override
    public void setAdPublisher(AdPublisher publisher) {
    }

    @Override
    public void stopBanner() {
    }

    @Override
    public void startBanner() {
    }

    @Override
    public void pauseBanner() {
    }

    @Override
    public void releaseBanner() {
    }

    @Override
    public void resumeBanner() {
    }

    @Override
    public void updateBannerInsets(int left, int top, int right, int bottom) {
    }
}
