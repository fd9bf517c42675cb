/*
 * JSON-mapped request object, built from an AppSdkPlusConfig and turned to and from a string with
 * Gson. Both serialize and deserialize build a Gson with an adapter for SessionData. That adapter
 * writes the field as a flat JSON object of its map and reads it back into a fresh SessionData, so
 * the two methods round-trip it.
 */
package com.dorrotro.android.client.fidoagentapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AppSdkPlusJson {
  @Expose
  public String method;
  @Expose
  public JSONObject jsonRegAuthrInfo;
  @Expose
  public List<String> sessionKeys;
  @Expose
  public String transactionID;
  @Expose
  public boolean sendDiscoveryInfo = true;
  @Expose
  public String regServerURL;
  @Expose
  public String authServerURL;
  @Expose
  public IAppSDKPlus.ServerAdapter serverAdapter;
  @Expose
  public HashMap<String, String> extras;
  @Expose
  public List<Extension> extensions;
  @Expose
  public SessionData sessionData;
  @Expose
  public String appIDUrl;

  /**
   * Only the URLs, adapter and discovery flag are copied. The config's remote flag has no
   * counterpart here.
   */
  public AppSdkPlusJson (AppSdkPlusConfig config) {
    this(config.regServerURL, config.authServerURL, config.serverAdapter, config.sendDiscoveryInfo);
  }

  public AppSdkPlusJson(String regServerURL, String authServerURL, IAppSDKPlus.ServerAdapter serverAdapter, boolean sendDiscoveryInfo){

    this.regServerURL = regServerURL;
    this.authServerURL = authServerURL;

    this.sendDiscoveryInfo = sendDiscoveryInfo;
    // A null adapter falls back to JSON, so serverAdapter is non-null right after construction.
    if (serverAdapter != null) {
      this.serverAdapter = serverAdapter;
    }
    else {
      this.serverAdapter = IAppSDKPlus.ServerAdapter.JSON;
    }
  }

  public static AppSdkPlusJson deserialize(String serializedJson) {
    JsonDeserializer<SessionData> sessionDataJsonDeserializer = new JsonDeserializer<SessionData>() {

      @Override
      public SessionData deserialize(
              JsonElement json,
              Type typeOfT,
              JsonDeserializationContext context)
              throws JsonParseException {
        Gson gson = new Gson();
        // The element is read as a plain map and copied in with putAll, so the SessionData
        // returned holds the same keys as the JSON object.
        HashMap<String, String> hashMap =
                gson.fromJson(json, HashMap.class);
        SessionData sessionData = new SessionData();
        sessionData.putAll(hashMap);
        return sessionData;
      }

    };

    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(
            SessionData.class,
            sessionDataJsonDeserializer);

    Gson customGson = gsonBuilder.create();
    // Gson returns null for null or empty input, so callers may get null instead of an object.
    return customGson.fromJson(serializedJson, AppSdkPlusJson.class);
  }

  public String serialize() {
    JsonSerializer<SessionData> sessionDataJsonSerializer =
            new JsonSerializer<SessionData>() {
              @Override
              public JsonElement serialize(
                      SessionData src,
                      Type typeOfSrc,
                      JsonSerializationContext context) {
                Gson gson = new Gson();
                // Only the map from getMap is emitted, so SessionData appears as a plain object of
                // its entries, which the deserializer above reads back.
                JsonElement jsonElement = gson.toJsonTree(src.getMap(), HashMap.class);
                return jsonElement;
              }
            };

    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(
            SessionData.class,
            sessionDataJsonSerializer);

    Gson customGson = gsonBuilder.create();
    return customGson.toJson(this, AppSdkPlusJson.class);
  }

}
