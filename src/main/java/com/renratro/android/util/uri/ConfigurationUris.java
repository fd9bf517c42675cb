package com.renratro.android.util.uri;

/**
 * Builds the support data service's URIs (API calls, batch data, device configuration).
 */
public interface ConfigurationUris
{
    String createDataSendingUri(String senderName);

    String createAgentConfigurationUri();

    String createApiUri(String endPath);

    String createApiUri(String endPath, String requestType);
}
