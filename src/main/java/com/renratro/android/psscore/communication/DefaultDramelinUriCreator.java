/*
 * Builds service URIs from three host strings. The API and listener hosts are format strings
 * filled in with String.format. API URIs put a request type into the API host format, defaulting
 * to "default". Data URIs put the literal "batch" into the listener host format and the sender
 * name into the device batch path. The agent configuration URI appends a fixed path to its host
 * string unchanged. Only the API format is checked at construction, and create(Properties) reads
 * all three strings from fixed config keys.
 */
package com.renratro.android.psscore.communication;

import android.text.TextUtils;

import com.renratro.android.util.uri.ConfigurationUris;

import java.util.Properties;

public class DefaultDramelinUriCreator implements ConfigurationUris {

    public static final String API_BASE_URL_FORMAT_CONFIG_KEY = "dramelin_api_base_url_format";
    public static final String DATA_LISTENER_BASE_URL_FORMAT_CONFIG_KEY = "dramelin_data_listener_base_url_format";
    public static final String AGENT_CONFIGURATION_BASE_URL_FORMAT_CONFIG_KEY = "dramelin_agent_configuration_url";

    public static final String DataListenerEndpointPath = "api/v1/devices/%s/batch";
    private static final String AgentConfigurationEndpointPath = "api/v1/deviceconfiguration";

    private final String mApiUriHostFormat;
    private final String mListenerUriHostFormat;
    private final String mAgentConfigurationUriHostFormat;

    public DefaultDramelinUriCreator(String apiUriHostFormat, String listenerUriHostFormat, String agentConfigurationUriFormat) {
        // TextUtils.isEmpty rejects both null and the empty string.
        if (TextUtils.isEmpty(apiUriHostFormat)) {
            throw new IllegalArgumentException("Cannot create DramelinUriCreator if api host uri is null");
        }

        mApiUriHostFormat = apiUriHostFormat;
        mListenerUriHostFormat = listenerUriHostFormat;
        mAgentConfigurationUriHostFormat = agentConfigurationUriFormat;
    }

    public static ConfigurationUris create(Properties config) {
        // A missing key yields null here; a null API format then makes the constructor throw
        // IllegalArgumentException.
        String apiUriHostFormat = config.getProperty(API_BASE_URL_FORMAT_CONFIG_KEY);
        String listenerUriHostFormat = config.getProperty(DATA_LISTENER_BASE_URL_FORMAT_CONFIG_KEY);
        String agentConfigurationUriFormat = config.getProperty(AGENT_CONFIGURATION_BASE_URL_FORMAT_CONFIG_KEY);

        return create(apiUriHostFormat, listenerUriHostFormat, agentConfigurationUriFormat);
    }

    public static ConfigurationUris create(String apiUriHostFormat, String listenerUriHostFormat, String agentConfigurationUriFormat) {
        return new DefaultDramelinUriCreator(apiUriHostFormat, listenerUriHostFormat, agentConfigurationUriFormat);
    }

    @Override
    public String createDataSendingUri(String senderName) {
        // With listener format "%s.host" and sender "agent", endPath is
        // "api/v1/devices/agent/batch", the host is "batch.host", and the result is
        // "batch.host/api/v1/devices/agent/batch".
        String endPath = String.format(DataListenerEndpointPath, senderName);
        String listenerUriHost = String.format(mListenerUriHostFormat, "batch");
        return String.format("%s/%s", listenerUriHost, endPath);
    }

    @Override
    public String createAgentConfigurationUri() {
        // The agent host string is inserted as text, not used as a format, so a %s in it stays
        // literal.
        return String.format("%s/%s", mAgentConfigurationUriHostFormat, AgentConfigurationEndpointPath);
    }

    @Override
    public String createApiUri(String endPath) {
        return createApiUri(endPath, "default");
    }

    @Override
    public String createApiUri(String endPath, String requestType) {
        // With format "%s.api", request type "auth" and end path "users", the result is
        // "auth.api/users"; the single-argument overload would give "default.api/users".
        if (TextUtils.isEmpty(requestType)) {
            throw new IllegalArgumentException("Error creating a Dramelin API hostname because the request type is empty");
        }

        String apiHostUri = String.format(mApiUriHostFormat, requestType);
        return String.format("%s/%s", apiHostUri, endPath);
    }
}
