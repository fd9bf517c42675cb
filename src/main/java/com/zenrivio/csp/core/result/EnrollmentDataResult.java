/*
 * Result whose data string is returned as the enrollment data.
 */
package com.zenrivio.csp.core.result;

import com.zenrivio.csp.common.result.CspResult;

public class EnrollmentDataResult extends CspResult {
    public String getEnrollmentData() {
        return getData();
    }
}
