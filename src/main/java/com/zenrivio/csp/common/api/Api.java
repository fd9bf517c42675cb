package com.zenrivio.csp.common.api;

/**
 * One service of the CSP client (core, console) that a connection must name before it calls it.
 */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
