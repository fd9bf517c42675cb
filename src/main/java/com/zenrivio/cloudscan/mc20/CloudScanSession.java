/*
 * Holds the settings cloud requests are built from; every accessor locks the session, so a value
 * set on one thread is seen by the scan worker. The locale is the default one at creation time,
 * and the server config starts with a null url and key until one is set.
 */
package com.zenrivio.cloudscan.mc20;

import java.util.Locale;

/**
 * Where and as whom the cloud is asked: server, locale, affiliate, enhanced API.
 */
public class CloudScanSession {
    private CloudScanClient.ServerConfig serverConfig = new CloudScanClient.ServerConfig();
    private Locale locale = Locale.getDefault();
    private String affiliateId;
    /**
     * Enabled by default; only the two methods below change it.
     */
    private boolean enhancedScanApi = true;

    public synchronized void setServerConfig(CloudScanClient.ServerConfig config) {
        serverConfig = config;
    }

    public synchronized CloudScanClient.ServerConfig getServerConfig() {
        return serverConfig;
    }

    public synchronized void setLocale(Locale locale) {
        this.locale = locale;
    }

    public synchronized Locale getLocale() {
        return locale;
    }

    public synchronized void setAffiliateId(String affiliateId) {
        this.affiliateId = affiliateId;
    }

    public synchronized String getAffiliateId() {
        return affiliateId;
    }

    public synchronized void enableEnhancedScanApi() {
        enhancedScanApi = true;
    }

    public synchronized void disableEnhancedScanApi() {
        enhancedScanApi = false;
    }

    public synchronized boolean isEnhancedScanApi() {
        return enhancedScanApi;
    }
}
