/*
 * Names the console service "cdc" for connections and sends its initialize call, which posts
 * params unchanged to {url}/cdc/initialize.
 */
package com.zenrivio.csp.cdc;

import com.zenrivio.csp.cdc.result.CdcInitializeResult;
import com.zenrivio.csp.common.api.Api;
import com.zenrivio.csp.common.api.CSPConnection;

/**
 * The cross-device console service of CSP.
 */
public final class Cdc {
    public static final Api API = new Api("cdc");
    public static final ClientApi CLIENT_API = new ClientApi();

    private Cdc() {
    }

    public static final class ClientApi {
        private ClientApi() {
        }

        /**
         * Throws IllegalStateException unless the connection is connected and was built with this
         * same Cdc.API instance.
         */
        public CdcInitializeResult initialize(CSPConnection client, String params) {
            return client.call(API, "initialize", params, new CdcInitializeResult());
        }
    }
}
