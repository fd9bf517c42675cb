/*
 * Callback contract for requesting a SmartLink and delivering a resolved one.
 */
package com.cybemex.engage;

interface SmartLinkListener {

    void requestSmartLink(SmartLinkCallback callback);

    void deliverSmartLink(SmartLink smartLink);
}
