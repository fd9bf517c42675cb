/*
 * Wraps an Apache DefaultHttpClient so that every request first checks the active network against
 * the Constraint given at construction and fails with a ConnectException when it is not met;
 * otherwise the call goes to the wrapped client unchanged. Every constructor stores the
 * application context and the constraint, builds the delegate, and then runs onInitialize.
 * onInitialize reads proxy and timeout values from the "global.network" settings and, on API
 * levels 16 to 20, replaces the https scheme with one whose SSL sockets enable every protocol they
 * support. When NetworkUsageTracer.isLoggable() is true, each execute variant passes body sizes
 * and the status code to Tracer.i, either around the delegate call or through a
 * LoggingResponseHandler.
 */
package com.zenrivio.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.debug.LeakTracer;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.android.network.NetworkUsageTracer;
import com.zenrivio.android.storage.SettingsStorage;
import com.zenrivio.android.storage.ConfigStorage;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class CommonHttpClient implements HttpClient {
    public static final int NETWORK_ANY = 0;
    public static final int NETWORK_NOT_ROAMING = 2;
    public static final int NETWORK_WIFI_ONLY = 1;
    /**
     * Holds the application context rather than the caller's, so the client does not keep a
     * reference to the caller's context.
     */
    protected final Context mContext;
    protected final DefaultHttpClient mImpl;
    /**
     * Checked again on every execute call, so a client can pass on one call and fail on the next
     * if the network changes.
     */
    protected final NetworkManager.Constraint mRestriction;

    // Wraps a socket factory and enables every supported protocol on the SSL sockets it creates.
    private static final class ProtocolEnablingSocketFactory implements LayeredSocketFactory {
        /**
         * The wrapped factory does the real work; this class only adjusts the protocol list of the
         * SSL sockets it returns.
         */
        private final LayeredSocketFactory delegate;

        public ProtocolEnablingSocketFactory(LayeredSocketFactory factory) {
            this.delegate = factory;
        }

        @Override // org.apache.http.conn.scheme.SocketFactory
        public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
            // Passed through unchanged, because sockets from createSocket() already had their
            // protocols set.
            return this.delegate.connectSocket(socket, host, port, localAddress, localPort, params);
        }

        @Override // org.apache.http.conn.scheme.SocketFactory
        public Socket createSocket() throws IOException {
            Socket socket = this.delegate.createSocket();
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                // Sets the enabled list to the full supported list; a plain socket from the
                // delegate is returned untouched.
                sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
            }
            return socket;
        }

        @Override // org.apache.http.conn.scheme.SocketFactory
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            return this.delegate.isSecure(socket);
        }

        @Override // org.apache.http.conn.scheme.LayeredSocketFactory
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // The layered variant builds a socket on top of an existing connected one, so it needs
            // the same protocol change as createSocket().
            Socket result = this.delegate.createSocket(socket, host, port, autoClose);
            if (result instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) result;
                sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
            }
            return result;
        }
    }

    /**
     * The request size is the entity's content length, so a request without an entity, such as a
     * GET, is reported as 0; an entity of unknown length reports -1 under HttpEntity's contract.
     */
    protected static void logRequest(URI requestUri, HttpRequest request) {
        if (NetworkUsageTracer.isLoggable()) {
            long reqBytes = 0;
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                reqBytes = entity != null ? entity.getContentLength() : 0;
            }
            Tracer.i("CommonHttpClient", "Request[apache]: (" + reqBytes + ") to (" + requestUri.toASCIIString() + ").");
        }
    }

    protected static void logResponse(URI requestUri, HttpResponse response) {
        if (NetworkUsageTracer.isLoggable()) {
            HttpEntity entity = response.getEntity();
            long respBytes = entity != null ? entity.getContentLength() : 0;
            StatusLine status = response.getStatusLine();
            // A missing status line is written into the message as "null" instead of a status
            // code.
            Tracer.i("CommonHttpClient", "Response[apache]: (" + respBytes + ", " + (status != null ? Integer.valueOf(status.getStatusCode()) : status) + ") from (" + requestUri.toASCIIString() + ").");
        }
    }

    /**
     * The HttpHost variant reports only host.toURI(), which carries the scheme, host and port but
     * not the request path.
     */
    protected static void logRequest(HttpHost host, HttpRequest request) {
        if (NetworkUsageTracer.isLoggable()) {
            long reqBytes = 0;
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                reqBytes = entity != null ? entity.getContentLength() : 0;
            }
            Tracer.i("CommonHttpClient", "Request[apache]: (" + reqBytes + ") to (" + host.toURI() + ").");
        }
    }

    protected static void logResponse(HttpHost host, HttpResponse response) {
        if (NetworkUsageTracer.isLoggable()) {
            HttpEntity entity = response.getEntity();
            long respBytes = entity != null ? entity.getContentLength() : 0;
            StatusLine status = response.getStatusLine();
            Tracer.i("CommonHttpClient", "Response[apache]: (" + respBytes + ", " + (status != null ? Integer.valueOf(status.getStatusCode()) : status) + ") from (" + host.toURI() + ").");
        }
    }

    public CommonHttpClient(Context ctx) {
        this(ctx, NetworkManager.Constraint.Any);
    }

    public CommonHttpClient(Context ctx, HttpParams params) {
        this(ctx, NetworkManager.Constraint.Any, params);
    }

    public CommonHttpClient(Context ctx, ClientConnectionManager conman, HttpParams params) {
        this(ctx, NetworkManager.Constraint.Any, conman, params);
    }

    /**
     * onInitialize runs inside the constructor after mImpl is set, so a subclass that overrides it
     * runs before the subclass's own fields are initialized.
     */
    public CommonHttpClient(Context ctx, NetworkManager.Constraint restriction) {
        this.mContext = ctx.getApplicationContext();
        this.mRestriction = restriction;
        this.mImpl = new DefaultHttpClient();
        onInitialize();
        LeakTracer.m(this, "CommonHttpClient");
    }

    public CommonHttpClient(Context ctx, NetworkManager.Constraint restriction, HttpParams params) {
        this.mContext = ctx.getApplicationContext();
        this.mRestriction = restriction;
        this.mImpl = new DefaultHttpClient(params);
        onInitialize();
        LeakTracer.m(this, "CommonHttpClient");
    }

    public CommonHttpClient(Context ctx, NetworkManager.Constraint restriction, ClientConnectionManager conman, HttpParams params) {
        this.mContext = ctx.getApplicationContext();
        this.mRestriction = restriction;
        this.mImpl = new DefaultHttpClient(conman, params);
        onInitialize();
        LeakTracer.m(this, "CommonHttpClient");
    }

    /**
     * A new NetworkManagerDelegate is built on each call, so the answer reflects the network at
     * the moment of the request.
     */
    protected boolean checkNetworkRestriction() {
        NetworkManager nm = new NetworkManagerDelegate(this.mContext);
        return nm.isActiveNetworkSatisfied(this.mRestriction);
    }

    @Override // org.apache.http.client.HttpClient
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction()) {
            // ConnectException is an IOException, so callers that already handle I/O failures also
            // catch this, and the request never reaches mImpl or the size report.
            throw new ConnectException("Network is unavailable.");
        }
        logRequest(request.getURI(), request);
        // If the delegate throws, logResponse is skipped and the exception reaches the caller
        // unchanged.
        HttpResponse response = this.mImpl.execute(request);
        logResponse(request.getURI(), response);
        return response;
    }

    @Override // org.apache.http.client.HttpClient
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction()) {
            throw new ConnectException("Network is unavailable.");
        }
        logRequest(target, request);
        HttpResponse response = this.mImpl.execute(target, request);
        logResponse(target, response);
        return response;
    }

    @Override // org.apache.http.client.HttpClient
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction()) {
            throw new ConnectException("Network is unavailable.");
        }
        logRequest(request.getURI(), request);
        HttpResponse response = this.mImpl.execute(request, context);
        logResponse(request.getURI(), response);
        return response;
    }

    @Override // org.apache.http.client.HttpClient
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction()) {
            throw new ConnectException("Network is unavailable.");
        }
        logRequest(target, request);
        HttpResponse response = this.mImpl.execute(target, request, context);
        logResponse(target, response);
        return response;
    }

    @Override // org.apache.http.client.HttpClient
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction()) {
            throw new ConnectException("Network is unavailable.");
        }
        // The handler variants cannot report the response after the call because the handler has
        // already consumed it, so the handler is wrapped instead, and only when reporting is
        // enabled at call time.
        if (NetworkUsageTracer.isLoggable()) {
            responseHandler = new LoggingResponseHandler<>(responseHandler, request.getURI());
        }
        return this.mImpl.execute(request, responseHandler);
    }

    @Override // org.apache.http.client.HttpClient
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction()) {
            throw new ConnectException("Network is unavailable.");
        }
        if (NetworkUsageTracer.isLoggable()) {
            responseHandler = new LoggingResponseHandler<>(responseHandler, request.getURI());
        }
        return this.mImpl.execute(request, responseHandler, context);
    }

    @Override // org.apache.http.client.HttpClient
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction()) {
            throw new ConnectException("Network is unavailable.");
        }
        if (NetworkUsageTracer.isLoggable()) {
            responseHandler = new LoggingResponseHandler<>(responseHandler, target);
        }
        return this.mImpl.execute(target, request, responseHandler);
    }

    @Override // org.apache.http.client.HttpClient
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction()) {
            throw new ConnectException("Network is unavailable.");
        }
        if (NetworkUsageTracer.isLoggable()) {
            responseHandler = new LoggingResponseHandler<>(responseHandler, target);
        }
        return this.mImpl.execute(target, request, responseHandler, context);
    }

    @Override // org.apache.http.client.HttpClient
    public ClientConnectionManager getConnectionManager() {
        return this.mImpl.getConnectionManager();
    }

    /**
     * Every step runs inside one try block, so the first exception skips all later steps; for
     * example, a failing proxy read leaves both timeouts and the https change unapplied, and the
     * failure only goes to Tracer.w.
     */
    protected void onInitialize() {
        try {
            SettingsStorage storage = (SettingsStorage) new ConfigStorage(this.mContext).getStorage("global.network");
            String proxyHost = storage.getString("proxy_host", null);
            // A missing or empty proxy host leaves the delegate without a proxy; when a host is
            // present, a missing port is passed as 0.
            if (!TextUtils.isEmpty(proxyHost)) {
                setProxy(proxyHost, storage.getInt("proxy_port", 0), storage.getString("proxy_user", null), storage.getString("proxy_pwd", null));
            }
            // The -1 default, or any stored value of zero or less, leaves the delegate's own
            // timeout in place.
            int connTimeout = storage.getInt("conn_timeout", -1);
            if (connTimeout > 0) {
                setConnectTimeout(connTimeout);
            }
            int respTimeout = storage.getInt("so_timeout", -1);
            if (respTimeout > 0) {
                setSocketTimeout(respTimeout);
            }
            // Applied only on API levels 16 through 20; on other versions the default https scheme
            // is kept.
            if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
                SchemeRegistry reg = getConnectionManager().getSchemeRegistry();
                Scheme https = reg.get("https");
                // Registering under the same name replaces the old entry, and the new scheme wraps
                // the old factory on port 443; the cast requires that factory to be a
                // LayeredSocketFactory, and otherwise the catch below ends initialization.
                reg.register(new Scheme("https", new ProtocolEnablingSocketFactory((LayeredSocketFactory) https.getSocketFactory()), 443));
            }
        } catch (Exception e) {
            Tracer.w("CommonHttpClient", "onInitialize()", e);
        }
    }

    @Override // org.apache.http.client.HttpClient
    public HttpParams getParams() {
        return this.mImpl.getParams();
    }

    public CredentialsProvider getCredentialsProvider() {
        return this.mImpl.getCredentialsProvider();
    }

    public void setConnectTimeout(int timeout) {
        // http.connection.timeout is the time in milliseconds allowed to open a connection, while
        // http.socket.timeout is the time allowed to wait for data.
        this.mImpl.getParams().setIntParameter("http.connection.timeout", timeout);
    }

    public void setSocketTimeout(int timeout) {
        this.mImpl.getParams().setIntParameter("http.socket.timeout", timeout);
    }

    public void setProxy(String hostname, int port, String username, String passwd) {
        // The proxy is always set; credentials are added only when both username and password are
        // non-empty, and they are scoped to that proxy's host and port.
        this.mImpl.getParams().setParameter("http.route.default-proxy", new HttpHost(hostname, port));
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(passwd)) {
            this.mImpl.getCredentialsProvider().setCredentials(new AuthScope(hostname, port), new UsernamePasswordCredentials(username, passwd));
        }
    }

    public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        // Replaces the whole provider, so credentials that setProxy stored in the earlier provider
        // are no longer used unless the new one holds them too.
        this.mImpl.setCredentialsProvider(credentialsProvider);
    }
}
