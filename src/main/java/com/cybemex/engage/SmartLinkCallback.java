package com.cybemex.engage;

import java.io.Serializable;

/**
 * Callback that receives a retrieved SmartLink or the error that occurred.
 *
 */
public interface SmartLinkCallback extends Serializable {

    /**
     * Called with smart link details.
     * @param smartLink SmartLink object containing deeplink data, short url and campaign data.
     */
    void onSmartLinkRetrieved(SmartLink smartLink, SmartLinkError error);
}
