/*
 * Result whose data string is returned as the token.
 */
package com.zenrivio.csp.core.result;

import com.zenrivio.csp.common.result.CspResult;

public class TokenResult extends CspResult {
    public String getToken() {
        return getData();
    }
}
