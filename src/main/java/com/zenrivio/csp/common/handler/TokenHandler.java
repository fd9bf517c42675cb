package com.zenrivio.csp.common.handler;

import com.zenrivio.csp.common.result.ResultCallback;
import com.zenrivio.csp.core.result.TokenResult;

/**
 * Receives the answer of a getToken call.
 */
public interface TokenHandler extends ResultCallback<TokenResult> {
}
