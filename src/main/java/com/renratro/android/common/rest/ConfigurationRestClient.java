package com.renratro.android.common.rest;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.exception.RequestFailedException;
import com.renratro.android.util.exception.RestException;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.http.HttpUtil;
import com.renratro.android.util.json.JsonUtil;
import com.renratro.android.util.uri.ConfigurationUris;
import com.renratro.psscore.datacollection.SharedEntity;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConfigurationRestClient {

	private static ConfigurationRestClient instance;

	private Context context;
	private final ConfigurationUris uris;

	/**
	 * Lazily created singleton. The context from the first call is kept, and contexts passed later
	 * are ignored.
	 */
	public static synchronized ConfigurationRestClient getInstance(final Context context) {
		if (instance == null) {
			instance = new ConfigurationRestClient(context);
		}
		return instance;
	}

	/**
	 * uris is resolved once here and reused for every request.
	 */
	public ConfigurationRestClient(Context context) {
		this.context = context;
		uris = ServiceFactory.getInstance().getService(ConfigurationUris.class);
	}

	public void saveConfiguration(String key, String value) throws RequestFailedException {
		try {
			String requestJson = buildRequestJson(key, value);
			String uri = uris.createAgentConfigurationUri();

			HttpPost post = new HttpPost(uri);
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				// A RestException from the call is swallowed. Any other exception, including one
				// from building the JSON or URI, is rethrown as RequestFailedException.
				HttpUtil.executeWithBody(post, requestJson, "application/json", client);
			}
			catch (RestException rex) {
				// a failed request is ignored
			}
		}
		catch (Exception ex) {
			throw new RequestFailedException(ex.getMessage(), ex);
		}
	}

	public void deleteConfiguration(String key) throws RequestFailedException {
		try {
			// Device id and key fill the query in that order. For example, device "D1" and key "k"
			// give "...?deviceId=D1&key=k".
			String uri = uris.createAgentConfigurationUri() + "?deviceId=%s&key=%s";
			uri = String.format(uri, getDeviceId(), key);
			HttpDelete delete = new HttpDelete(uri);
			DefaultHttpClient client = new DefaultHttpClient();

			try {
				HttpUtil.execute(delete, (HttpClient) client);
			}
			catch (RestException rex) {
				// a failed request is ignored
			}
		}
		catch (Exception ex) {
			throw new RequestFailedException(ex.getMessage(), ex);
		}
	}

	private String getDeviceId() {
		AppSettings appSettings = AppSettings.getInstance(context);
		return appSettings.getDeviceId();
	}

	private String buildRequestJson(String key, String value) {
		DeviceConfigurationRequest request = new DeviceConfigurationRequest();
		request.DeviceId = getDeviceId();
		request.Key = key;
		request.Value = value;
		return JsonUtil.GSON.toJson(request);
	}

	/**
	 * Serialized to JSON by field name, so the capitalized names become the body keys:
	 * {"DeviceId":...,"Key":...,"Value":...}.
	 */
	private class DeviceConfigurationRequest extends SharedEntity {
		public String DeviceId;
		public String Key;
		public String Value;

		@Override
		public String getListenerUrlPath() {
			// Used only as a request body, so no listener path or key is supplied.
			return null;
		}

		@Override
		public String getKey() {
			return null;
		}
	}
}
