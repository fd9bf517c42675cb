/*
 * Sends one SmartLink click-tracking event. run builds the click parameters and posts them to the
 * click URL with the default retry policy. The success and error listeners then handle the
 * outcome.
 */
package com.cybemex.engage;

final class SmartLinkClickTask implements Runnable {
    final SmartLinkImpl impl;
    final SmartLink link;
    final Constants.Engage.UpdatePromptType category;
    final Constants.Engage.DeeplinkType deeplinkType;
    final Runnable self;

    SmartLinkClickTask(SmartLinkImpl impl, SmartLink link, Constants.Engage.UpdatePromptType category, Constants.Engage.DeeplinkType deeplinkType) {
        this.impl = impl;
        this.link = link;
        this.category = category;
        this.deeplinkType = deeplinkType;
        // Kept so TrackClickErrorListener can re-enqueue this same task after a 401.
        this.self = this;
    }

    @Override
    public final void run() {
        final ClickTrackingParams params = new ClickTrackingParams(impl.context, link, category, deeplinkType);

        TrackClickRequest trackClickRequest = new TrackClickRequest(
                this,
                Constants.Engage.clickUrl,
                params.buildRequestJson(impl.context),
                new TrackClickSuccessListener(this, params),
                new TrackClickErrorListener(this, params));

        trackClickRequest.setRetryPolicy(EngageUtil.getDefaultRetryPolicy());
        ApiHelper.getInstance(impl.context).getRequestQueue().add(trackClickRequest);
    }
}
