/*
 * Hears connect success (status 0), connect failure (status 1) and disconnect (onStop with status
 * 0).
 */
package com.zenrivio.csp.common.result;

import com.zenrivio.csp.common.api.CSPConnectionResponse;

public interface ConnectionCallbacks {
    void onSuccess(CSPConnectionResponse resp);

    void onFailure(CSPConnectionResponse resp);

    void onStop(CSPConnectionResponse resp);
}
