/*
 * Typed result of the console service's initialize call, with status and error.
 */
package com.zenrivio.csp.cdc.result;

import com.zenrivio.csp.common.result.CspResult;

public class CdcInitializeResult extends CspResult {
}
