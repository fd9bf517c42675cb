/*
 * Holds a push message's metadata and converts it to and from JSON: fromJson fills a new instance
 * of the requested subclass field by field from a JSON object, and toJson writes most of those
 * fields back under the same keys. Campaign and UTM data live in the nested CampaignParams and
 * UtmParams classes. Each has its own fromJson/toJson pair, which the outer methods call only when
 * those keys are present. An inner content payload, when present, is parsed as a BasePayload and
 * exposed through getContent and hasEngageContent.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

class BasePayload2 {
        String client;
        Constants.Engage.AppState type;
        UUID userId;
        long receivedTimestamp;
        String sentDate;

        boolean engageSdkPayload;
        boolean taggedUser;
        String transactionId;
         EngageUserState state;
        int dndCount;
        int delayedCount;

        String messageId;

         String collapseKey;

         Integer badge;
        private String application;

         CampaignParams campaign;
        // utm
         UtmParams utm;
        private BasePayload content;
        String deviceInstanceId;

        /**
         * Uses the no-argument constructor of clazz, so any subclass passed in needs one. Keys
         * read with getString (client, transactionId, application, deviceInstanceId, userId,
         * sentDate, type) are required. If one is missing, or userId is not valid UUID text, the
         * exception is logged and the object comes back with only the fields set before that
         * point. If instantiation itself fails the result is null, so callers must handle null.
         */
        protected static BasePayload2 fromJson(JSONObject json, Class<? extends BasePayload2> clazz) {
            BasePayload2 basepayload = null;
            try {
                basepayload = clazz.newInstance();
                basepayload.client = json.getString("client");
                // optString yields an empty string, not null, when messageId is absent.
                basepayload.messageId=json.optString("messageId");
                basepayload.transactionId=json.getString("transactionId");
                basepayload.application = json.getString("application");
                basepayload.deviceInstanceId = json.getString("deviceInstanceId");
                basepayload.userId = UUID.fromString(json.getString("userId"));
                basepayload.sentDate = json.getString("sentDate");
                basepayload.engageSdkPayload=json.optBoolean("engageSDKPayload");
                basepayload.taggedUser=json.optBoolean("taggedUser");

                basepayload.type= Constants.Engage.AppState.fromString(json.getString("type"));
                // The counters default to 0 and badge defaults to 1 when the key is absent or not
                // numeric.
                basepayload.dndCount=json.optInt("dndCount", 0);
                basepayload.delayedCount=json.optInt("delayedCount", 0);
                // A missing receivedTimestamp is stamped with the current time, so the first parse
                // records when parsing happened and a later round trip through toJson keeps that
                // value.
                basepayload.receivedTimestamp=json.optLong("receivedTimestamp", System.currentTimeMillis());
                basepayload.badge=json.optInt("badge", 1);
                if(json.has("campaign")){
                    // The value is read as text and parsed again into a JSON object before being
                    // handed to the nested parser; a value that is not JSON object text throws and
                    // ends parsing of the remaining keys.
                    basepayload.campaign=CampaignParams.fromJson(new JSONObject(json.getString("campaign")));
                }
                if(json.has("utm")){
                    basepayload.utm=UtmParams.fromJson(new JSONObject(json.getString("utm")));
                }

                // Guarded by has, so collapseKey and state stay null when their keys are missing
                // rather than becoming empty strings.
                if(json.has("collapseKey")){
                    basepayload.collapseKey=json.getString("collapseKey");
                }
                if(json.has("state")){
                    basepayload.state=EngageUserState.parse(json.getString("state"));
                }
                if(json.has("content")){
                    // content is always parsed as a plain BasePayload, whatever clazz was
                    // requested.
                    basepayload.content=BasePayload.fromJson(new JSONObject(json.getString("content")), BasePayload.class);
                }

            } catch (Exception e) {
                Log.e("ENGAGE-BasePayload", "Error parsing base payload", e);
            }
            return basepayload;
        }

        protected BasePayload getContent(){
            return content;
        }

        /**
         * True only when a content payload was parsed and its systemOverlay flag is set; false for
         * any payload without content.
         */
        public final boolean hasEngageContent() {
            return content!=null&&content.systemOverlay;
        }

        /**
         * With org.json, putting a null value removes the key, so null fields such as collapseKey
         * or state are left out, and fromJson's has checks keep them null on the way back. An
         * exception from any put stops the remaining keys, but the partly filled object is still
         * returned.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("client", client);
                json.put("messageId", messageId);
                json.put("transactionId", transactionId);
                json.put("application", application);
                json.put("deviceInstanceId", deviceInstanceId);
                json.put("collapseKey", collapseKey);
                json.put("state", state);
                json.put("userId", userId.toString());
                json.put("sentDate", sentDate);
                json.put("engageSDKPayload", engageSdkPayload);
                json.put("taggedUser", taggedUser);
                // type is stored as the enum object; fromJson reads it back as a string through
                // AppState.fromString.
                json.put("type", type);
                json.put("dndCount",dndCount);
                json.put("delayedCount",  delayedCount);
                json.put("receivedTimestamp", receivedTimestamp);
                json.put("badge", badge);
                if(campaign != null) {
                    json.put("campaign", campaign.toJson());
                }
               if(utm!=null){
                    json.put("utm",utm.toJson());
                }
            } catch (Exception e) {
                Log.e("ENGAGE-BasePayload", "Error populating base payload", e);
            }
            return json;
        }

        /**
         * Parsed with Constants.Engage.dateFormat; the result is whatever EngageUtil.parseDate
         * returns for sentDate.
         */
        final Date getSentDate() {
            return EngageUtil.parseDate(Constants.Engage.dateFormat, sentDate);
        }

    /**
     * Campaign attribution values carried with a payload; parsing and writing use the same seven
     * keys.
     */
    static final class CampaignParams {
            private String id;
            private String name;
            private String trackingId;
            private String group;
            private String source;
            private String expectedTransaction;
            private String instanceId;

            /**
             * optString turns each missing key into an empty string, so no field is null after
             * parsing. For example, {"id":"42"} gives id "42" and six empty strings, and toJson
             * then writes all seven keys.
             */
            static CampaignParams fromJson(JSONObject jsonObject) {
                CampaignParams campaignParams = new CampaignParams();
                try {
                    campaignParams.id = jsonObject.optString("id");
                    campaignParams.name = jsonObject.optString("name");
                    campaignParams.trackingId = jsonObject.optString("trackingId");
                    campaignParams.group = jsonObject.optString("group");
                    campaignParams.source = jsonObject.optString("source");
                    campaignParams.expectedTransaction = jsonObject.optString("expectedTransaction");
                    campaignParams.instanceId = jsonObject.optString("instanceId");
                } catch (Exception e) {
                    String.format(Locale.US, "Error parsing campaign: Json=%s", jsonObject);
                    Log.w("ENGAGE-Campaign", "Error parsing campaign", e);
                }
                return campaignParams;
            }

            final JSONObject toJson() {
                JSONObject json = new JSONObject();
                try {
                    json.put("id", id);
                    json.put("name", name);
                    json.put("trackingId", trackingId);
                    json.put("group", group);
                    json.put("source", source);
                    json.put("expectedTransaction", expectedTransaction);
                    json.put("instanceId", instanceId);
                } catch (Exception e) {
                    Log.e("ENGAGE-Campaign", "Error parsing campaign object", e);
                }
                return json;
            }
        }

        /**
         * UTM tracking values, held in camel-case fields but read and written under the snake-case
         * keys utm_source, utm_medium, utm_campaign, utm_content and utm_term.
         */
        static final class UtmParams {
            private String utmSource;
            private String utmMedium;
            private String utmCampaign;
            private String utmContent;
            private String utmTerm;

            /**
             * As with CampaignParams, absent keys become empty strings, so toJson writes all five
             * keys after a parse.
             */
            static UtmParams fromJson(JSONObject jsonObject) {
                UtmParams utmParams = new UtmParams();
                try {
                    utmParams.utmSource = jsonObject.optString("utm_source");
                    utmParams.utmMedium = jsonObject.optString("utm_medium");
                    utmParams.utmCampaign = jsonObject.optString("utm_campaign");
                    utmParams.utmContent = jsonObject.optString("utm_content");
                    utmParams.utmTerm = jsonObject.optString("utm_term");

                } catch (Exception e) {
                    String.format(Locale.US, "Error parsing utm: Json=%s", jsonObject);
                    Log.w("ENGAGE-BasePayload", "Error parsing utm", e);
                }
                return utmParams;
            }


            final JSONObject toJson() {
                JSONObject json = new JSONObject();
                try {
                    json.put("utm_source", utmSource);
                    json.put("utm_medium", utmMedium);
                    json.put("utm_campaign", utmCampaign);
                    json.put("utm_content", utmContent);
                    json.put("utm_term", utmTerm);
                } catch (Exception e) {
                    Log.e("ENGAGE-BasePayload", "Error parsing utm object", e);
                }
                return json;
            }
        }
    }
