/*
 * Sends the ad-blocker on/off preference to a remote service, signed with an HMAC. sendPreference
 * builds a JSON text with an "adblocker" field of 1 or 0 and signs it with HMAC-SHA256 under the
 * license's secret key. It passes the Base64 signature and the provision id to ServiceFactory to
 * create the service, then runs the call synchronously on the calling thread. The result is true
 * only for HTTP 200; any other code or an I/O error gives false.
 */
package com.zenrivio.vpn_sdk.adtrackerblokersdk.cloudservice.tbcloudservice;

import android.util.Base64;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.vpn_sdk.license.ATBLicense;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class TBPreferenceClient {
    private static final String TAG = "b";
    /**
     * Both values are read from the license once, at construction, so a changed license needs a
     * new client.
     */
    private String secretKey;
    private String provisionId;

    public TBPreferenceClient(ATBLicense customerParams ) {
        this.secretKey = customerParams.getSecretKey();
        this.provisionId = customerParams.getProvisionId();
    }

    /**
     * A callback form of the send result; this class itself only returns booleans and never
     * invokes it.
     */
    public interface SendCallback {
        void onComplete(boolean success);
    }

    /**
     * Key and data bytes use the platform default charset, and the digest is Base64-encoded with
     * NO_WRAP so the signature contains no line breaks.
     */
    private String computeHmac(String data, String key) throws Exception {
        final String HMAC_SHA256 = "HmacSHA256";
        final SecretKeySpec secret = new SecretKeySpec(key.getBytes(), HMAC_SHA256);
        final Mac mac = Mac.getInstance(HMAC_SHA256);
        mac.init(secret);
        final byte[] digest = mac.doFinal(data.getBytes());
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * For true the text is {"adblocker":1} and for false {"adblocker":0}; these exact bytes are
     * what signPayload signs.
     */
    private String buildPayload(boolean status) {
        final JSONObject jsonObject = new JSONObject();
        try {
            if (status) {
                jsonObject.put("adblocker", 1);
            } else {
                jsonObject.put("adblocker", 0);
            }
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Returns null if signing throws, for example when the secret key is null, and that null is
     * handed on to createService unchanged.
     */
    private String signPayload(boolean status) {
        String payload = buildPayload(status);
        String hmac = null;
        try {
            hmac = computeHmac(payload, secretKey);
        } catch (Exception e) {
        }
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            // The signature authenticates the request, so only its presence is logged
            Tracer.d(TAG, ("hmac computed: " + (hmac != null)));
        }
        return hmac;
    }

    public boolean sendPreference(boolean status) {

        // The signature covers the JSON from buildPayload, while the request body below is an
        // AdBlockerPreference carrying the same 0 or 1.
        String HMAC = signPayload(status);
        TBSetATBPreferenceService service = ServiceFactory.createService(TBSetATBPreferenceService.class,
                HMAC, provisionId);
        AdBlockerPreference adBlockerPreference = new AdBlockerPreference();
        if (status) {
            adBlockerPreference.setAdBlocker(1);
        } else {
            adBlockerPreference.setAdBlocker(0);
        }
        Call<ResponseBody> call = service.setATBPreference(adBlockerPreference);
        try {
            // execute blocks until the response arrives, so this method must run off the main
            // thread, as it does inside a Worker's doWork.
            Response<ResponseBody> response = call.execute();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                if (response.body() != null) {
                    try {
                        // string() reads and closes the body; the body is only logged, so a 200
                        // counts as success even if reading it fails.
                        Tracer.d(TAG, response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Tracer.d(TAG, "response body is null");
                }
                return true;
            } else {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, ("Error code " + response.code()));
                }
            }
        } catch (IOException e) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "Exception occured while making TBFP call", e);
            }
        }
        return false;
    }
}
