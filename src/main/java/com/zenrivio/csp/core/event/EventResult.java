/*
 * Result type for the processEvent call, adding nothing to CspResult.
 */
package com.zenrivio.csp.core.event;

import com.zenrivio.csp.common.result.CspResult;

public class EventResult extends CspResult {
}
