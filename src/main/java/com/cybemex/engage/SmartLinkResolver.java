/*
 * Declares how smart links are fetched or resolved and referrer strings processed.
 */
package com.cybemex.engage;

interface SmartLinkResolver {
    void fetchSmartLink(SmartLinkCallback smartLinkCallback);

    void processReferrer(String referrerString);

    void resolveSmartLink(SmartLinkCallback smartLinkCallback, boolean fireDeepLinkListener);
}
