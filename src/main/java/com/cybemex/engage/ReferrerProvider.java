package com.cybemex.engage;

import com.android.installreferrer.api.ReferrerDetails;

/**
 * Classes implementing this interface must provide a way to fetch the install referrer details
 */
interface ReferrerProvider {
    /**
     * Returns the appropriate install referrer from Google Play for a given app install
     */
    ReferrerDetails getReferrerDetails();
}
