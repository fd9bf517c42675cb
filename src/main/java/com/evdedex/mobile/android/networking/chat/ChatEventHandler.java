/*
 * Runs the client side of a chat connection. A background thread reads server-sent event lines
 * from the SSE client's input stream and passes each one to a ChatEventStreamParser. onMessage
 * decodes an event's JSON by its "type" field and hands the result to ChatManager, the chat view,
 * the visit service and the state handler. The send methods build anonymous ChatEvent subclasses,
 * each supplying a URL path (usually ending in the engagement id from the intro response) and a
 * body, and queue them on one shared HttpHelper. The static connection state in
 * ChatConnectionHandler is shared by the reader loop, which stops when it reads 2, and onMessage,
 * which sets it to 1 after a successful reintro. close() shuts the HttpHelper down and stops the
 * reader.
 */
package com.evdedex.mobile.android.networking.chat;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.json.JsonParser;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatEventHandler implements EventSourceHandler {

    /**
     * Built once in the constructor with this handler and the connection handler; it receives
     * every raw line the reader thread reads.
     */
    final ChatEventStreamParser messageDispatcher;
    ChatManager chatManager;
    ChatConnectionHandler chatConnectionHandler;
    private HttpHelper httpHelper = new HttpHelper();
    /**
     * Holds the current reader thread so close() can interrupt it; it stays null until
     * readDataFromStream first starts a thread.
     */
    private Thread readServerMessage;
    /**
     * Guards against two reader threads consuming the same input stream at once.
     */
    AtomicBoolean isReadServerMessageRunning = new AtomicBoolean(false);


    /**
     * ChatEventHandler constructor.
     */
    public ChatEventHandler(ChatManager chatManager,
                            ChatConnectionHandler chatConnectionHandler) {

        this.chatManager = chatManager;
        this.chatConnectionHandler = chatConnectionHandler;
        messageDispatcher = new ChatEventStreamParser(this, this.chatConnectionHandler);
    }

    /**
     * Read data from the client socket handler input stream
     */
    public void readDataFromStream() {

        // A new reader thread starts only while this flag reads false. It is set true atomically
        // here before the thread starts, and the finally block or close() sets it back to false.
        if (isReadServerMessageRunning.compareAndSet(false, true)) {
            final Runnable readServerMessageRunnable = new Runnable() {

                public void run() {

                    BufferedReader reader = null;

                    try {

                        // The stream comes from the connection handler's SSE client, so that
                        // client must be connected before this thread runs, or the exception is
                        // logged and the thread ends.
                        InputStream is = chatConnectionHandler.getSseClient().getInputStream();
                        InputStreamReader streamReader = new InputStreamReader(is);
                        reader = new BufferedReader(streamReader);

                        String line;
                        isReadServerMessageRunning.set(true);

                        // The state is checked before each readLine, but readLine blocks, so a
                        // change to state 2 only ends the loop once the next line arrives or the
                        // stream reaches its end.
                        while (!(ChatConnectionHandler.getChatConnectionState() == 2) &&
                                ((line = reader.readLine()) != null)) {

                            if (LPMobileLog.isDebug()) {
                                LPMobileLog.d("<CHAT EVENT HANDLER> Receive new event from the server: " + line);
                            }

                            // Lines are passed on one at a time and in arrival order; the parser
                            // gets each line without its line terminator.
                            messageDispatcher.line(line);
                        }

                    } catch (IOException e) {

                        // Read failures end the loop here instead of propagating, so the finally
                        // block always resets the flag.
                        LPMobileLog.e(e);

                    } catch (Exception e2) {

                        LPMobileLog.e(e2);

                    } finally {

                        LPMobileLog.i("<CHAT EVENT HANDLER> Closing connection of read data from stream thread - chatConnectionHandler.getChatConnectionState() is: "
                                + ChatConnectionHandler.getChatConnectionState());

                        if (reader != null) {
                            try {

                                // Both the state and the flag are set before reader.close(), so an
                                // IOException from close() cannot leave the flag true. The state is
                                // only set when the reader was created.
                                ChatConnectionHandler.setChatConnectionState(3);
                                isReadServerMessageRunning.set(false);
                                reader.close();

                            } catch (final IOException ignore) {
                                // Preventing warning
                            }
                        } else {
                            // No reader was created (getInputStream failed), so the connection
                            // state is left unchanged and only the flag is cleared.
                            isReadServerMessageRunning.set(false);
                        }
                    }
                }
            };

            // A fresh Thread is created on every start because a finished Java thread cannot be
            // restarted.
            readServerMessage = new Thread(readServerMessageRunnable);
            readServerMessage.start();
        }
    }

    public void onConnect() {

        // CHAT_BASE_URL is a format string, and the chat domain from ChatManager fills its
        // placeholder.
        String url = String.format(HttpHelper.CHAT_BASE_URL, chatManager.getChatDomain());
        httpHelper.SendEventPostRequest(url);
    }

    public void onMessage(final SSEInputEvent event) throws Exception {

        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ChatEventHandler.onMessage> Handle " + event);
        }

        // The event id is stored before the JSON is parsed, so it is kept even when the data is
        // malformed and the JSONObject constructor throws.
        chatConnectionHandler.setLastEventId(event.lastEventId);


        JSONObject jObject = new JSONObject(event.data);

        // optString returns an empty string for a missing "type", so messageType is never null;
        // that is why messageType.equals("pci_form") below cannot throw a NullPointerException.
        String messageType = jObject.optString("type");

        if ("reintroed".equals(messageType)) {

            if (jObject.optBoolean("success")) {

                LPMobileLog.i("<<ChatEventHandler.onMessage>> Chat connection establish - Set chat connection to OPEN");
                ChatConnectionHandler.setChatConnectionState(1);

                // Send capabilities
                sendCapabilities(chatConnectionHandler.getIntroChatResponse().getCookieHeader());

            } else {
                // optInt returns 0 when "retry_after" is missing, so a failed reintro without that
                // key reconnects with 0. Only a negative value ends the chat: retry_after -1 goes
                // to agentEndChat, and 5 goes to chatReconnect(5).
                int retryAfter = jObject.optInt("retry_after");
                if (retryAfter > -1) {
                    chatManager.chatReconnect(retryAfter);
                } else {
                    chatManager.agentEndChat();
                }
            }

        } else if ("keep_alive".equals(messageType)) {

            // The time of the last keep-alive is recorded in epoch milliseconds.
            chatConnectionHandler.setKeepAliveTimeStamp(System.currentTimeMillis());

        } else if (messageType.equals("pci_form")) {

            // Missing fields reach receivePciFormMessage as empty strings, not null.
            String form_url = jObject.optString("form_url");
            String form_session_id = jObject.optString("form_session_id");

            chatManager.receivePciFormMessage(form_url, form_session_id);

        } else if ("advisory".equals(messageType)) {

            String message_action = jObject.optString("action");

            if ("queued".equals(message_action)) {

                // ignored

            } else if ("connected".equals(message_action)) {

                chatManager.chatConnected();

            } else if ("cursor_start".equals(message_action)) {

                // ignored

            } else if ("typing_start".equals(message_action)) {

                chatManager.showAgentTypingStarted();

            } else if ("cursor_stop".equals(message_action)) {

                // ignored

            } else if ("engagement_started".equals(message_action)) {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Got event of chat started from the server");
                }
                // Refreshes the view for the current lifecycle state before the funnel moves to
                // CHAT_STARTED.
                ChatViewManager.showViewForState();
                VisitService.setFunnelState(StateHandler.Funnels.CHAT_STARTED);
            } else if ("notification".equals(message_action)) {

                if (jObject.has("data")) {

                    // The cast throws a ClassCastException if "data" is not a JSON object; like
                    // the JSON exceptions here, it leaves onMessage to its caller.
                    JSONObject data = (JSONObject) jObject.get("data");

                    if (data.has("message")) {

                        String message = data.getString("message");
                        chatManager.showAdvisory(message);
                    }
                }

            } else if ("send_udes".equals(message_action)) {

                //Send UDEs with engagement ID
                VisitService.sendContinueWithUdeHistory();

            } else {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Unhandled network traffic: " + messageType + ", json: " + jObject);
                }
            }

        } else if ("permission".equals(messageType)) {

            String asset = jObject.optString("asset");

            if ("screenshot".equals(asset)) {

                // ignored
            } else {
                LPMobileLog.i("Unhandled network traffic: " + messageType);
            }

        } else if ("line".equals(messageType)) {


            String source = jObject.optString("source");
            // Only agent lines are shown; lines from any other source are dropped without a log
            // entry.
            if ("agent".equals(source)) {
                String text = jObject.optString("text");
                String agentId = jObject.optString("sender_name");
                String id = jObject.optString("line_id");
                chatManager.receiveChatMessage(text, agentId, id);

            }

        } else if ("screen_cursor".equals(messageType)) {

            // ignored
        } else if ("screen_click".equals(messageType)) {

            // ignored
        } else if ("engagement_info".equals(messageType)) {

            // Unlike the optString reads elsewhere, getString throws a JSONException when
            // "engagement_id" is missing, so the session id is never set to an empty string.
            String engagementId = jObject.getString("engagement_id");
            chatManager.setSessionID(engagementId);

        } else if ("outro".equals(messageType)) {

            chatManager.agentEndChat();

        } else if ("dispatch_error".equals(messageType)) {

            chatManager.chatConnectionFailed();
        } else if ("survey".equals(messageType)) {
            // optString yields an empty string when the key is absent, so each check tests whether
            // that survey section is present. The else-if chain handles only the first present
            // section, in the order prechat, offline, postchat.
            if (!ServiceHelper.isEmpty(jObject.optString("prechat"))) {
                JSONObject preSurveyJson = jObject.getJSONObject("prechat");
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Got pre-chat survey from server: " + preSurveyJson);
                }
                Survey preChatSurvey = JsonParser.parseSurveyResponse(preSurveyJson, Survey.SurveyTypes.PRECHAT);
                // When the survey cannot be parsed or surveys are disabled, the visitor goes
                // straight to the chat view.
                if (preChatSurvey == null || StateHandler.isSurveyDisable()) {
                    chatManager.showChatView();
                } else {
                    chatManager.showSurveyView(preChatSurvey);
                }
            } else if (!ServiceHelper.isEmpty(jObject.optString("offline"))) {

                JSONObject offlineJson = jObject.getJSONObject("offline");
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Got offline survey from server: " + offlineJson);
                }
                LPMobileVisit visit = VisitService.getCurrentVisit();
                if (visit != null) {
                    // The current visit forgets its skills and the tab state is refreshed before
                    // the offline survey is shown; with no current visit, both steps are skipped.
                    visit.forgetSkills();
                    VisitService.updateTabState();
                }
                Survey offlineSurvey = JsonParser.parseSurveyResponse(offlineJson, Survey.SurveyTypes.OFFLINE);
                if (offlineSurvey != null) {
                    chatManager.showSurveyView(offlineSurvey);
                } else {
                    LPMobileLog.e("<ChatEventHandler.onMessage> Failed to read the offline survey from the server");
                }

            } else if (!ServiceHelper.isEmpty(jObject.optString("postchat"))) {

                JSONObject postChatJson = jObject.getJSONObject("postchat");
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.onMessage> Got postchat survey from server: " + postChatJson);
                }

                Survey postChatSurvey = JsonParser.parseSurveyResponse(postChatJson, Survey.SurveyTypes.POSTCHAT);
                // A disabled survey setting and a parse failure both log the same error, and in
                // both cases the post-chat survey is not scheduled.
                if (postChatSurvey == null || StateHandler.isSurveyDisable()) {
                    LPMobileLog.e("<ChatEventHandler.onMessage> Failed to read the postChat survey from the server");
                } else {
                    chatManager.setShowPostChat(true, postChatSurvey);
                }

            }

        } else {

            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<ChatEventHandler.onMessage> Unhandled network traffic: " + messageType + ", json: " + jObject);
            }
        }
    }

    public void onError(final Throwable t) {
        // Errors are only logged; the connection state and the reader thread are not touched here.
        LPMobileLog.e(t);
    }

    public void sendLogout(final String eventId, final String engagementId, final LPMobileEndChatCallback callback) {

        // Built with the event id only and without a body; the path ends in the engagement id
        // passed in, not the one from the intro response.
        ChatEvent logoutEvent = new ChatEvent(eventId) {
            @Override
            public String getUrl() {
                return "outro/" + engagementId;
            }


            @Override
            public void doOnSuccess() {
                super.doOnSuccess();
                if (callback != null) {
                    // The callback gets true on success and false on error, and it runs before
                    // endChatService in both cases, so it fires while the chat service is still
                    // up.
                    callback.handle(true);
                }
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatEventHandler.sendLogout> finish successfully and closing the chat connection");
                }
                // Success and error both end the chat service, so a failed logout still closes the
                // chat locally.
                chatManager.endChatService();
            }

            @Override
            public void doOnError() {
                super.doOnError();
                if (callback != null) {
                    callback.handle(false);
                }
                LPMobileLog.i("<ChatEventHandler.sendLogout> finish with error - closing the chat connection");
                chatManager.endChatService();
            }
        };
        httpHelper.addNewEvent(logoutEvent);
    }

    public void sendLine(final ChatEntry entry, final String eventId) {
        try {
            // If the body cannot be generated, the JSONException is logged and no event is queued,
            // so the line is never sent and no error alert is shown.
            String postBody = JsonGenerator.generateChatLineRequest(entry.getText());

            ChatEvent lineEvent = new ChatEvent(postBody, eventId) {

                @Override
                public String getUrl() {
                    return "line/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
                }

                @Override
                public void doOnError() {
                    super.doOnError();
                    LPMobileLog.i("<ChatEventHandler.sendLine> finish with error - closing the chat connection");
                    // A failed line switches the lifecycle to the failed-chat alert and redraws
                    // the view for that state.
                    StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
                    ChatViewManager.showViewForState();
                }
            };
            httpHelper.addNewEvent(lineEvent);

        } catch (JSONException e) {
            LPMobileLog.e(e);
        }
    }

    public void sendTypeStart(String postBody) {

        // The postBody argument only goes to the ChatEvent constructor; getPostBody below always
        // returns the fixed typing_start action.
        ChatEvent typeStartEvent = new ChatEvent(postBody) {
            @Override
            public String getUrl() {
                return "advisory/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                return "{\"action\":\"typing_start\"}";
            }

        };
        httpHelper.addNewEvent(typeStartEvent);
    }

    public void sendTypeStop(String postBody) {

        // Same path as sendTypeStart but with a fixed typing_stop body; as there, the postBody
        // argument is not what getPostBody returns.
        ChatEvent typeStartEvent = new ChatEvent(postBody) {
            @Override
            public String getUrl() {
                return "advisory/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                return "{\"action\":\"typing_stop\"}";
            }

        };
        httpHelper.addNewEvent(typeStartEvent);
    }

    public void sendChatHistory(final String email, String eventID) {

        ChatEvent typeStartEvent = new ChatEvent(eventID) {
            @Override
            public String getUrl() {
                return "chat_history/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                String retStr = null;
                // A null or empty address makes getPostBody return null, so no JSON body is built
                // for that request.
                if (!(email == null || email.isEmpty())) {
                    // escape the address so it cannot break out of the JSON string
                    String escapedEmail = email.replace("\\", "\\\\").replace("\"", "\\\"");
                    // Only backslashes and double quotes are escaped, backslashes first so that
                    // the added escapes are not doubled: a"b becomes a\"b.
                    retStr = "{\"email_addresses\":[\"" + escapedEmail + "\"]}";
                }
                return retStr;
            }

            @Override
            public void doOnError() {
                super.doOnError();
                LPMobileLog.i("<ChatEventHandler.sendChatHistory> finish with error - closing the chat connection");
                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
                ChatViewManager.showViewForState();
            }

        };
        httpHelper.addNewEvent(typeStartEvent);
    }

    public void sendSurvey(final String eventId, final Survey survey, final boolean showConfermationAlert) {
        ChatEvent surveyEvent = new ChatEvent(eventId) {
            @Override
            public String getUrl() {
                return "survey/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                String postBody = null;
                try {
                    // If generation fails, the failure is reported to ChatManager right here and
                    // getPostBody returns null instead of throwing.
                    postBody = JsonGenerator.generateSurveyResponse(survey);
                } catch (JSONException e) {
                    LPMobileLog.e(e);
                    chatManager.SurveySubmitted(false, showConfermationAlert);
                }
                return postBody;
            }

            // Unlike the other events, neither callback of this event calls the ChatEvent super
            // implementation.
            @Override
            public void doOnSuccess() {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<SURVEY> sendSurvey end successfully for survey type: " + survey.getType());
                }
                // Pre-chat submissions report no result to ChatManager; only offline and post-chat
                // submissions trigger SurveySubmitted.
                if (!(survey.getType() == Survey.SurveyTypes.PRECHAT)) {
                    chatManager.SurveySubmitted(true, showConfermationAlert);
                }
            }

            @Override
            public void doOnError() {

                LPMobileLog.i("<SURVEY> Failed to submit survey type: " + survey.getType());
                if (!(survey.getType() == Survey.SurveyTypes.PRECHAT)) {
                    chatManager.SurveySubmitted(false, showConfermationAlert);
                }
            }
        };
        httpHelper.addNewEvent(surveyEvent);
    }

    public void sendCapabilities(String postBody) {

        ChatEvent capabilitiesEvent = new ChatEvent(postBody) {
            @Override
            public String getUrl() {
                return "capabilities/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                // The body is generated afresh each time getPostBody is called and does not depend
                // on the constructor argument.
                return JsonGenerator.generateCapabilitiesRequest();
            }

            @Override
            public void doOnSuccess() {
                super.doOnSuccess();
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("doOnSuccess sendCapabilities");
                }
            }

            @Override
            public void doOnError() {
                super.doOnError();
                LPMobileLog.i("doOnError sendCapabilities");
            }
        };

        httpHelper.addNewEvent(capabilitiesEvent);
    }


    public void close() {
        // The shared HttpHelper is shut down before the reader thread is stopped.
        httpHelper.shutdown();
        if (readServerMessage != null) {
            // interrupt() does not unblock a stream read by itself; the reader loop ends when
            // readLine returns or throws, or when it next sees connection state 2.
            readServerMessage.interrupt();
            // Clearing the flag here lets a later readDataFromStream call start a new reader
            // thread without waiting for the old thread's finally block.
            isReadServerMessageRunning.set(false);
        }
    }

}
