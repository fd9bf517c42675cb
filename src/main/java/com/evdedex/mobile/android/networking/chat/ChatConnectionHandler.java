/*
 * Manages one chat session's server-sent-event (SSE) connection. It first fetches an optional
 * single-sign-on key, then posts an intro request that yields the SSE URL, engagement id and
 * cookie. With those it opens an HTTPS POST stream whose reading is handed to ChatEventHandler.
 * Connection state and the last event id are static, so they are shared by every instance, and
 * each state change goes through setChatConnectionState to the chat window or a failure alert.
 * After each connect, a scheduled watchdog reconnects when keep-alives go stale, and close() stops
 * reconnects before tearing the stream down; reconnect depends on the intro response cached by
 * createChatConnection.
 */
package com.evdedex.mobile.android.networking.chat;

import android.os.Build;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.json.JsonParser;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.networking.ConnectionHandler;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.BasicManagedEntity;
import org.json.JSONException;

public class ChatConnectionHandler implements ConnectionHandler {


    /**
     * State codes held in chatConnectionState and forwarded to the chat window through
     * setSocketState.
     */
    public static final int CONNECTING = 0;
    public static final int OPEN = 1;
    public static final int CLOSED = 2;
    public static final int DISCONNECTED = 3;
    public static final int FAILED = 4;

    /**
     * Static, so shared across instances; its default of 0 equals CONNECTING, which
     * isChatDisconnected already reports as disconnected.
     */
    private static int chatConnectionState;
    /**
     * Static and sent as the Last-Event-Id header on every SSE open, the header SSE servers use to
     * continue after the given event.
     */
    private static String lastEventId = "0";
    private final ChatEventHandler chatEventHandler;
    private ChatManager chatManager;
    public static final String COOKIE_HEADER_NAME = "Cookie";
    /**
     * Cached intro result reused by every reconnect; only endChatRequest clears it, so a null here
     * makes the next createChatConnection send a new intro.
     */
    private IntroChatResponse introChatResponse;

    HttpsURLConnection sseClient;
    /**
     * Set with compareAndSet in reconnect so only one reconnect attempt runs at a time.
     */
    private AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * Cleared by close() so later clientClosed calls do nothing; createChatConnection sets it back
     * to true.
     */
    private boolean reconnectOnClose = true;
    /**
     * Keeps two overlapping createChatConnection calls from both doing the intro and opening a
     * stream.
     */
    private AtomicBoolean initConnection = new AtomicBoolean(false);


    /**
     * -1 means no keep-alive has been recorded, and the watchdog then never reconnects; close()
     * resets it to -1.
     */
    long keepAliveTimeStamp = -1;
    /**
     * Set to the connect time on success and to -1 by chatConnectionFailed.
     */
    long connectedAt;

    public static final long DEFAULT_RECONNECTION_TIME_MILLIS = 2000L;
    private long reconnectionTimeMillis = DEFAULT_RECONNECTION_TIME_MILLIS;
    ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Static count of watchdog-triggered reconnects, shared by every instance; once it reaches 5
     * the watchdog shuts its executor down.
     */
    static int retry = 0;

    /**
     * Creates its event handler with the same manager and registers itself with that manager.
     */
    public ChatConnectionHandler(ChatManager chatManager) {

        this.chatManager = chatManager;
        this.chatEventHandler = new ChatEventHandler(this.chatManager, this);

        this.chatManager.registerConnectionHandler(this);
    }

    /**
     * Runs only when no SSE client exists and no other creation is in progress. When offline it
     * skips all network work and reports failure. When sendIntroRequest fails it has already
     * reported failure, and openSseChatConnection then returns false for the null response, so
     * chatConnectionFailed runs a second time.
     */
    public void createChatConnection(LPMobileEnvironment lpMobileEnvironment, Map<String, Object> parameters,
                                     String visitId, String visitorSecretToken) {
        boolean success = false;

        if (sseClient == null && !initConnection.getAndSet(true)) {
            LPMobileLog.i("<ChatConnectionHandler.createChatConnection> Start opening chat connection to the server");
            // Re-enables automatic reconnects that an earlier close() turned off.
            reconnectOnClose = true;
            try {

                if (NetworkConnectionHandler.getInstance().isOnline()) {
                    if (introChatResponse == null) {
                        String sso = null;
                        LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
                        if (delegateAPI != null) {
                            String ssoUrl = delegateAPI.getSingleSignOnKeyGenURL();
                            if (ssoUrl != null) {
                                sso = getSSOKey(ssoUrl);
                            }
                        }

                        introChatResponse =
                                sendIntroRequest(lpMobileEnvironment, parameters, visitId, visitorSecretToken, sso);
                    }
                    success = openSseChatConnection();
                } else {
                    LPMobileLog.i("<ChatConnectionHandler.createChatConnection> Failed to create new chat connection, network is disconnected");
                }
            } finally {
                // Cleared in finally so an exception during the intro or open still lets a later
                // call try again.
                initConnection.set(false);
            }

            if (success) {
                chatConnected();
            } else {
                chatConnectionFailed();
            }
        } else {
            if (LPMobileLog.isDebug())
                LPMobileLog.d("<ChatConnectionHandler.createChatConnection> skip creating new chat connection, the sseClient is already initialized for visitId: " + visitId);
        }

    }

    /**
     * Sends a GET to the delegate's key URL and parses the key only from a non-empty body of a 200
     * response carrying a BasicManagedEntity. Every error is logged and yields null, so the intro
     * then goes out without an SSO key.
     */
    private String getSSOKey(String ssoKeyUrl) {

        String result = null;

        try {
            HttpResponse response = HttpHelper.sendGetRequest(ssoKeyUrl);

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {

                if (response.getEntity() instanceof BasicManagedEntity) {
                    BasicManagedEntity basicManagedEntity = (BasicManagedEntity) response.getEntity();
                    StringBuffer body = getBodyContent(basicManagedEntity);

                    //Read the message body
                    if (body.length() > 0) {
                        result = JsonParser.parseSSOKeyResponse(body.toString());

                        if (LPMobileLog.isDebug())
                            LPMobileLog.d("<CHAT RESPONSE - getSSOKey> SSOKey Response received");
                    }
                }

            } else {
                if (LPMobileLog.isDebug())
                    LPMobileLog.d("<CHAT RESPONSE - getSSOKey> Failed to get the SSOKey, Response code: " + statusCode + ", from url: " + ssoKeyUrl);
            }
        } catch (IOException e) {
            LPMobileLog.e("<CHAT RESPONSE - getSSOKey> Failed to get the SSOKey Response from url: " + ssoKeyUrl);
            LPMobileLog.e(e);
        } catch (JSONException e) {
            LPMobileLog.e("<CHAT RESPONSE - getSSOKey> Failed to parse the SSOKey Response from url: " + ssoKeyUrl);
            LPMobileLog.e(e);
        } catch (Throwable e) {
            LPMobileLog.e("<CHAT RESPONSE - getSSOKey> Failed to get the SSOKey Response from url: " + ssoKeyUrl);
            LPMobileLog.e(e);
        }

        return result;
    }

    /**
     * Posts the generated visit JSON to "intro/" on the chat domain. A non-200 status or any
     * caught exception reports failure and returns null. A 200 response with an empty body or
     * another entity type also returns null, but without reporting failure.
     */
    private IntroChatResponse sendIntroRequest(LPMobileEnvironment lpMobileEnvironment, Map<String, Object> parameters,
                                               String visitId, String visitorSecretToken, String ssoKey) {

        IntroChatResponse introChatResponse = null;

        try {

            String visitRequest =
                    JsonGenerator.generateVisitRequest(lpMobileEnvironment, parameters, visitId, visitorSecretToken, ssoKey);

            HttpResponse response = HttpHelper.sendPostRequest(String.format(HttpHelper.CHAT_BASE_URL, chatManager.getChatDomain()),
                    "intro/", visitRequest, null, visitorSecretToken);

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {

                if (response.getEntity() instanceof BasicManagedEntity) {
                    BasicManagedEntity basicManagedEntity = (BasicManagedEntity) response.getEntity();
                    StringBuffer body = getBodyContent(basicManagedEntity);

                    //Read the message body
                    if (body.length() > 0) {
                        introChatResponse = JsonParser.parseIntroResponse(body.toString());

                        // Only the first Set-Cookie value is kept; it is later sent as the Cookie
                        // header on the SSE POST.
                        Header[] headers = response.getHeaders("set-cookie");
                        if (headers != null) {
                            if (headers.length > 0) {
                                introChatResponse.setCookieHeader(headers[0].getValue());
                            }
                        }

                        if (LPMobileLog.isDebug())
                            LPMobileLog.d("<CHAT RESPONSE - sendIntroRequest> intro Response is: " + introChatResponse.toString());
                    }
                }

            } else {
                LPMobileLog.e("<CHAT RESPONSE - sendIntroRequest> Failed HTTP status:" + response.getStatusLine());

                chatConnectionFailed();
            }

        } catch (UnsupportedEncodingException e) {
            chatConnectionFailed();
            LPMobileLog.e(e);
        } catch (JSONException e) {
            chatConnectionFailed();
            LPMobileLog.e(e);
        } catch (ClientProtocolException e) {
            chatConnectionFailed();
            LPMobileLog.e(e);
        } catch (IOException e) {
            chatConnectionFailed();
            LPMobileLog.e(e);
        }
        return introChatResponse;
    }

    /**
     * Builds the stream URI by plain concatenation of the SSE URL and the engagement id, so any
     * separator must already end the URL. Exceptions other than IOException from opening are
     * logged at debug level and give false.
     */
    private boolean openSseChatConnection() {

        boolean result = false;


        try {
            if (introChatResponse == null) {
                return false;
            }

            String url = introChatResponse.getSseURL();
            String sseURI = (url) + introChatResponse.getEngagementId();

            if (LPMobileLog.isDebug())
                LPMobileLog.d("<CHAT REQUEST - sendIntroRequest> SSE connect request - URI: " + sseURI);

            try {
                URL sseUrl = new URL(sseURI);
                // Disconnects the previous connection before replacing it, so an older stream is
                // not left open alongside the new one.
                if (sseClient != null) {
                    sseClient.disconnect();
                    sseClient = null;
                }
                sseClient = (HttpsURLConnection) sseUrl.openConnection();

                sseClient.setRequestProperty("Last-Event-Id", getLastEventId());

                // Sends "Connection: close" only on API levels above HONEYCOMB_MR2, so the socket
                // is not kept for reuse after this request.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                    sseClient.setRequestProperty("Connection","close");
                }

            } catch (IOException e) {
                chatConnectionFailed();
                LPMobileLog.e(e);
            }
            if (sseClient != null) {
                result = sseConnectToServer();
            }
        } catch (Exception e) {
            LPMobileLog.d(e);
        }

        return result;

    }

    /**
     * Order: report the accept event, record the connect time, restart the watchdog, then let the
     * event handler react to the open connection.
     */
    private void chatConnected() {

        ServiceHelper.reportOnEvent("invitationAccept");
        connectedAt = System.currentTimeMillis();
        runKeepAliveThread();
        chatEventHandler.onConnect();
    }

    /**
     * Writes DISCONNECTED straight to the field and then FAILED through the setter, so only FAILED
     * reaches the chat window or alert.
     */
    public void chatConnectionFailed() {

        LPMobileLog.i("Failed to open chat connection to server");

        connectedAt = -1;

        chatConnectionState = DISCONNECTED;

        setChatConnectionState(FAILED);

    }

    /**
     * True for CONNECTING, CLOSED, DISCONNECTED and FAILED alike.
     */
    public static boolean isChatDisconnected() {

        return chatConnectionState != OPEN;
    }

    /**
     * The body is decoded as UTF-8.
     */
    private static StringBuffer getBodyContent(BasicManagedEntity managedEntity) throws IOException {
        //Read the response body one character at a time
        InputStream inputStream = managedEntity.getContent();

        // Decodes as UTF-8 whatever charset the response declares, reading the whole body into
        // memory one character at a time.
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");

        StringBuffer sb = new StringBuffer();
        int ch;
        while ((ch = reader.read()) != -1) {
            sb.append((char) ch);
        }
        return sb;
    }

    @Override
    public void setReconnectionTimeMillis(long reconnectionTimeMillis) {
        this.reconnectionTimeMillis = reconnectionTimeMillis;
    }

    /**
     * Marks the state CONNECTING before the POST. On success it hands the stream to the event
     * handler. On failure it drops the client so createChatConnection's null check lets a new
     * attempt through, and it reports failure.
     */
    private boolean sseConnectToServer() {

        boolean result = false;

        chatConnectionState = CONNECTING;

        if (LPMobileLog.isDebug())
            LPMobileLog.d("EventSource connect - SSE Connecting to URL: " + sseClient.getURL());

        if (sendSSEPostRequest()) {

            chatEventHandler.readDataFromStream();

            result = true;
        } else {
            LPMobileLog.e("Failed to initiate chat, Failed to open connection to the server");
            sseClient.disconnect();
            sseClient = null;
            chatConnectionFailed();
        }

        return result;
    }

    /**
     * Configures the POST with the intro cookie and sends an empty body. It returns true once the
     * body is flushed, without looking at the response status. With no client it calls
     * clientClosed, which may start a reconnect.
     */
    private boolean sendSSEPostRequest() {

        DataOutputStream dataOutputStream = null;
        boolean result = false;
        try {

            if (sseClient != null) {
                sseClient.setRequestMethod("POST");

                String cookie = introChatResponse.getCookieHeader();

                if (cookie != null && !cookie.isEmpty()) {
                    sseClient.setRequestProperty(COOKIE_HEADER_NAME, cookie);
                }

                sseClient.setUseCaches(false);
                sseClient.setDoInput(true);
                sseClient.setDoOutput(true);

                // getOutputStream connects the request, so the cookie and method must be set
                // before this line.
                dataOutputStream = new DataOutputStream(sseClient.getOutputStream());

                dataOutputStream.writeBytes("");
                dataOutputStream.flush();

                result = true;
            } else {
                clientClosed();
            }


        } catch (ProtocolException e) {
            result = false;
            LPMobileLog.e(e);
        } catch (IOException e) {
            result = false;
            LPMobileLog.e(e);
        } finally {
            if (dataOutputStream != null) {
                try {
                    if (LPMobileLog.isDebug())
                        LPMobileLog.d("End open SSE stream to the server - success = " + result);
                    dataOutputStream.close();
                } catch (IOException e) {/*Nothing to do*/}
            }
        }

        return result;

    }

    /**
     * Shuts down any earlier watchdog so each connect has just one, then checks every 25 seconds
     * after a 25-second delay. Example: the last keep-alive is at T and a check runs at T+50 s, so
     * diff is 50 > 30 and it reconnects, adding 1 to retry. Integer division means 30.9 s gives 30
     * and does not trigger.
     */
    private void runKeepAliveThread() {

        if (scheduleTaskExecutor != null)
            scheduleTaskExecutor.shutdown();

        // Five threads are allocated though only the single watchdog task is scheduled.
        scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

        // Reconnect when no keep-alive arrived for over 30 seconds; stop checking after 5 retries
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long diffInSecond = (now - keepAliveTimeStamp) / 1000;
                if (keepAliveTimeStamp != -1 && diffInSecond > 30) {
                    if (retry < 5) {
                        LPMobileLog.d("<ChatConnectionHandler.checkKeepAliveTimestamp> Reconnect to the chat server - did not get keepAlive for the last " + diffInSecond + " sec, current time is: " + now + ", Last keepAlive event: " + keepAliveTimeStamp);
                        retry += 1;

                        // Runs reconnect on the watchdog thread; a successful reconnect calls
                        // chatConnected, which replaces this executor with a new one.
                        clientClosed();
                    } else {
                        scheduleTaskExecutor.shutdown();
                    }
                }

            }
        }, 25, 25, TimeUnit.SECONDS);


    }

    /**
     * Expects milliseconds, because the watchdog compares it with System.currentTimeMillis().
     */
    public void setKeepAliveTimeStamp(long keepAliveTimeStamp) {

        this.keepAliveTimeStamp = keepAliveTimeStamp;
    }

    /**
     * Triggers reconnect only while reconnectOnClose is set, so after close() it only logs.
     */
    public void clientClosed() {
        LPMobileLog.i("<ChatConnectionHandler.clientClosed>SSE client to the server was not initialized or close  - try to reconnect the server");

        if (reconnectOnClose) {
            reconnect();
        }
    }

    /**
     * Clears reconnectOnClose first so that callbacks fired during shutdown do not reconnect. It
     * then stops the watchdog with shutdownNow and closes the event handler. The intro response is
     * kept, so a later createChatConnection goes straight to opening the stream.
     */
    public void close() {

        reconnectOnClose = false;

        keepAliveTimeStamp = -1;

        if (scheduleTaskExecutor != null)
            scheduleTaskExecutor.shutdownNow();

        chatEventHandler.close();


        if (sseClient != null) {
            // Copies the client to a local and nulls the field at once, so createChatConnection
            // may open a new stream while the old one disconnects on its own thread.
            final HttpsURLConnection client = sseClient;
            sseClient = null;
            Runnable closeSSEClient = new Runnable() {

                @Override
                public void run() {
                    client.disconnect();
                }
            };

            new Thread(closeSSEClient).start();
        }

    }

    /**
     * Does nothing while offline or while another reconnect runs. It never repeats the intro: it
     * reopens with the cached response and the stored Last-Event-Id, and a null response makes the
     * attempt fail.
     */
    public void reconnect() {

        if (NetworkConnectionHandler.getInstance().isOnline() && reconnecting.compareAndSet(false, true)) {
            LPMobileLog.i("<ChatConnectionHandler.reconnect> try to reconnect to chat" + (introChatResponse != null ? ", EngagementId: " + introChatResponse.getEngagementId() : ""));
            try {

                if (openSseChatConnection()) {
                    chatConnected();
                } else {
                    chatConnectionFailed();
                }

            } finally {
                reconnecting.set(false);
            }

        }

    }

    /**
     * Clearing the intro response forces a new intro on the next createChatConnection. CLOSED is
     * written directly after close(), so the chat window is not notified of it.
     */
    public void endChatRequest() {

        introChatResponse = null;

        close();

        chatConnectionState = CLOSED;
    }

    /**
     * Writes the static field, so the value applies to every instance.
     */
    @Override
    public void setLastEventId(String lastEventId) {
        ChatConnectionHandler.lastEventId = lastEventId;
    }

    public String getLastEventId() {
        return lastEventId;
    }

    public ChatEventHandler getChatEventHandler() {
        return chatEventHandler;
    }


    public HttpsURLConnection getSseClient() {
        return sseClient;
    }

    public static int getChatConnectionState() {
        return chatConnectionState;
    }

    /**
     * Stores the state and forwards it to the chat window when a service and window exist.
     * Otherwise only FAILED has an effect: it moves the lifecycle to the failure-alert state and
     * asks the view manager to show it.
     */
    public static void setChatConnectionState(int chatConnectionState) {
        ChatConnectionHandler.chatConnectionState = chatConnectionState;
        ChatService chatService = ChatServiceFactory.getInstance().getChatService(null);

        if (chatService != null && chatService.getChatWindowManage() != null) {
            chatService.getChatWindowManage().setSocketState(ChatConnectionHandler.chatConnectionState);
        } else {
            if (ChatConnectionHandler.chatConnectionState == ChatConnectionHandler.FAILED) {
                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
                ChatViewManager.showViewForState();
            }

        }
    }

    /**
     * Null before the first intro, after a failed intro, and after endChatRequest.
     */
    public IntroChatResponse getIntroChatResponse() {
        return introChatResponse;
    }


}
