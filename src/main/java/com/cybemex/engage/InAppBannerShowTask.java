/*
 * Runnable run on the main looper that starts the banner's enter animation and marks it animating.
 */
package com.cybemex.engage;

final class InAppBannerShowTask implements Runnable {

    final InAppBannerView banner;

    InAppBannerShowTask(InAppBannerView banner) {
        this.banner = banner;
    }

    @Override
    public final void run() {
        this.banner.startAnimation(banner.enterAnimation);
        banner.animating = true;
    }
}
