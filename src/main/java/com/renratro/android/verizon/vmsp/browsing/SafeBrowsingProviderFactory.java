package com.renratro.android.verizon.vmsp.browsing;

/**
 * The safe browsing provider, over the checker the accessibility service asks too.
 */
public final class SafeBrowsingProviderFactory {
    private static final SafeBrowsingProvider provider = new SafeBrowsingProvider(SafeBrowsingCheckerProvider.getChecker());

    private SafeBrowsingProviderFactory() {
    }

    public static SafeBrowsingProvider getInstance() {
        return provider;
    }
}
