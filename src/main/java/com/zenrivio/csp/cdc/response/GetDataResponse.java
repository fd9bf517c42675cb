package com.zenrivio.csp.cdc.response;

import com.zenrivio.csp.common.result.CspResult;

/** The value a console service holds for this client. */
public class GetDataResponse extends CspResult {
    @Override
    public String getData() {
        return super.getData();
    }
}
