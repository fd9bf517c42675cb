/*
 * Calls the console service's per-service data operations, each with a JSON body that names the
 * client id and the service. subscribe records which local broadcast action stands for a service,
 * but only when the call succeeds. setData uses that record to read the value back and broadcast
 * it once a set succeeds, and unsubscribe drops the record. The record is static, so every
 * connection and client id in the process shares it.
 */
package com.zenrivio.csp.cdc;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.csp.cdc.response.GetDataResponse;
import com.zenrivio.csp.cdc.response.ResetTtlResponse;
import com.zenrivio.csp.cdc.response.SetDataResponse;
import com.zenrivio.csp.cdc.response.SubscribeResponse;
import com.zenrivio.csp.cdc.response.UnsubscribeResponse;
import com.zenrivio.csp.common.api.CSPConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The console services' data calls: a client reads, sets and keeps alive the value each service
 * holds for it, and subscribers of a service hear (as a local broadcast of their action with the
 * extra "data") each value set through this client.
 */
public final class CdcApi {
    private CdcApi() {
    }

    public static final class Client {
        /** The subscribers' broadcast actions, by service name. */
        private static final Map<String, String> subscriptions = new ConcurrentHashMap<>();

        private Client() {
        }

        /**
         * Builds {"clientid": clientId, "svcName": svcName}. A JSONException is rethrown
         * unchecked, so callers handle no checked exception.
         */
        private static String params(String clientId, String svcName) {
            try {
                return new JSONObject().put("clientid", clientId).put("svcName", svcName).toString();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public static SubscribeResponse subscribe(CSPConnection client, String clientId, String svcName, String intentAction) {
            SubscribeResponse response = client.call(Cdc.API, "subscribe", params(clientId, svcName), new SubscribeResponse());
            // Success means HTTP status 200 only. On any other status the action is not recorded,
            // so later sets broadcast nothing for this service.
            if (response.getStatus().isSuccess()) {
                subscriptions.put(svcName, intentAction);
            }
            return response;
        }

        public static UnsubscribeResponse unsubscribe(CSPConnection client, String clientId, String svcName) {
            // The local record is removed first, so broadcasts stop even if the unsubscribe call
            // then fails.
            subscriptions.remove(svcName);
            return client.call(Cdc.API, "unsubscribe", params(clientId, svcName), new UnsubscribeResponse());
        }

        public static GetDataResponse getData(CSPConnection client, String clientId, String svcName) {
            return client.call(Cdc.API, "getdata", params(clientId, svcName), new GetDataResponse());
        }

        public static SetDataResponse setData(CSPConnection client, String clientId, String svcName, String value,
                                              String checksum, int ttl, String actionType) {
            String body;
            try {
                // The body is the params object plus value, checksum, ttl and actiontype; for
                // example, ttl 60 adds "ttl":60 next to the clientid and svcName fields.
                body = new JSONObject(params(clientId, svcName)).put("value", value).put("checksum", checksum)
                        .put("ttl", ttl).put("actiontype", actionType).toString();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            SetDataResponse response = client.call(Cdc.API, "setdata", body, new SetDataResponse());
            String action = subscriptions.get(svcName);
            if (response.getStatus().isSuccess() && action != null) {
                // The broadcast carries the value read back by a second, blocking getdata call,
                // not the value just set. If that read fails, the extra holds whatever body, or
                // null, the read produced.
                GetDataResponse data = getData(client, clientId, svcName);
                LocalBroadcastManager.getInstance(client.getContext())
                        .sendBroadcast(new Intent(action).putExtra("data", data.getData()));
            }
            return response;
        }

        public static ResetTtlResponse resetTtl(CSPConnection client, String clientId, String svcName) {
            return client.call(Cdc.API, "resetttl", params(clientId, svcName), new ResetTtlResponse());
        }
    }
}
