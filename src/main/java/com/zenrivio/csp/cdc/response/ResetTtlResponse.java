/*
 * Typed result of a console service resetttl call, carrying status and error.
 */
package com.zenrivio.csp.cdc.response;

import com.zenrivio.csp.common.result.CspResult;

public class ResetTtlResponse extends CspResult {
}
