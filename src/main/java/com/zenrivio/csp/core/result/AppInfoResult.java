/*
 * Result whose data string is returned as the app info.
 */
package com.zenrivio.csp.core.result;

import com.zenrivio.csp.common.result.CspResult;

public class AppInfoResult extends CspResult {
    public String getAppInfo() {
        return getData();
    }
}
