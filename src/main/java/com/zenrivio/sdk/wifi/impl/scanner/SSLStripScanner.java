/*
 * Checks whether the Wi-Fi access point the device is connected to tampers with HTTPS traffic,
 * reporting SSL stripping (the expected page arrives over plain HTTP) or SSL splitting (the HTTPS
 * certificate is not the one vouched for by signed tokens in the page). scan reports progress to a
 * ScanCB, then runs checkAccessPoint on a BackgroundWorker. checkAccessPoint first consults
 * LocalHistoryDB for a recent verdict on the BSSID, otherwise fetches the configured URL through
 * fetchWithRetry, fetchRedirects and fetchContent. When the page carries the configured token,
 * checkCertificate verifies the server certificate's fingerprint against the page's signed tokens.
 * New findings are stored back in the history with a TTL.
 */
package com.zenrivio.sdk.wifi.impl.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.security.BuiltInKey;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.content.WifiNetwork;
import com.zenrivio.sdk.wifi.impl.Utils.LocalHistoryDB;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;
import com.zenrivio.sdk.wifi.impl.result.WifRiskImplSSLSplit;
import com.zenrivio.sdk.wifi.impl.result.WifRiskImplSSLStrip;
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImpl;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Keeps only the application context and the last listener set through setScanCB; a listener set
 * while a scan runs receives that scan's finished call, because the background task reads scanCB
 * when it runs.
 */
public class SSLStripScanner implements Scanner {
    private static final String TAG = "SSLStripScanner";
    /**
     * Upper bound, in characters, on how much of a response body fetchContent reads: 2 * 1024 *
     * 1024 = 2,097,152.
     */
    private static final int MAX_RESPONSE_BODY_LIMIT = 2 * 1024 * 1024;
    /**
     * Name of the HTTP response header that fetchContent stores as the next hop of a redirect.
     */
    private static final String SSL_HEADLINE = "Location";
    /**
     * Accepts every host name, so a certificate issued for another host does not abort the
     * request; the certificate itself is judged later by checkCertificate.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @SuppressLint("BadHostnameVerifier")
        @Override
        public boolean verify(String hostName, SSLSession session) {
            return true;
        }
    };
    /**
     * Accepts any server chain, so a TLS connection still completes when an intermediary presents
     * its own certificate, which checkCertificate can then inspect; no client certificates are
     * checked.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    X509TrustManager trustManager = new X509TrustManager() {
        // Chain from the most recent server handshake on any connection that uses this manager; it
        // stays null until the first handshake.
        private X509Certificate[] acceptedIssuers;

        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
            this.acceptedIssuers = x509Certificates;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return acceptedIssuers;
        }
    };

    /**
     * Keeps the application context rather than the caller's context, since it is later used from
     * background threads.
     */
    public SSLStripScanner(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    private Context context;
    private Scanner.ScanCB scanCB;

    private String getServerUrl(Context context) {
        return WifiConfigUtil.getInstance(context).getWifiSSLAuthURL();
    }

    /**
     * Get auth token. It is expected in the content of the http response fetched through the AP.
     */
    private String getAuthToken(Context context) {
        return WifiConfigUtil.getInstance(context).getWifiSSLAuthToken();
    }

    /**
     * Calls scanning synchronously on the caller's thread, but always delivers finished from a
     * BackgroundWorker task, even when the object is not the connected network, in which case the
     * risk is null.
     */
    @Override
    public void scan(ScanObject scanObject) {
        if (this.scanCB != null) {
            this.scanCB.scanning(this, scanObject);
        }

        // Objects of any other ScanObject type stay unreachable and finish with a null risk.
        boolean reachable = false;
        if (scanObject instanceof AccessPoint) {
            AccessPoint accessPoint = (AccessPoint) scanObject;
            reachable = isConnectedAP(accessPoint);
        } else if (scanObject instanceof WifiNetwork) {
            WifiNetwork wifiNetwork = (WifiNetwork) scanObject;
            reachable = isConnectedNetwork(wifiNetwork);
        }

        // Reachability is checked again inside checkAccessPoint, because the connection can change
        // before the background task runs.
        if (reachable) {
            BackgroundWorker.submit(new Runnable() {
                @Override
                public void run() {
                    WifiRisk risk = checkAccessPoint(scanObject);
                    if (SSLStripScanner.this.scanCB != null) {
                        SSLStripScanner.this.scanCB.finished(SSLStripScanner.this, scanObject, risk);
                    }
                }
            });
        } else {
            BackgroundWorker.submit(new Runnable() {
                @Override
                public void run() {
                    if (SSLStripScanner.this.scanCB != null) {
                        SSLStripScanner.this.scanCB.finished(SSLStripScanner.this, scanObject, null);
                    }
                }
            });
        }
    }

    /**
     * Installs the permissive host name verifier, and a TLS context built on the permissive trust
     * manager, only on HTTPS connections; plain HTTP connections are left untouched.
     */
    private void applyTrustSettings(HttpURLConnection wifiConnection) throws Exception {
        if (wifiConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) wifiConnection;
            httpsURLConnection.setHostnameVerifier(hostnameVerifier);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * Returns SSLStrip, SSLSplit or null (clean or not decidable) for the connected access point.
     * For a WifiNetwork, the current access point stands in for it only when their SSIDs match.
     * The cache lookup and cache writes happen only when WifiUtils.isValidAccessPoint accepts the
     * access point. After the fetch, the method returns null if the device has since moved to
     * another access point.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    WifiRisk checkAccessPoint(ScanObject scanObject) {
        AccessPoint accessPoint = null;
        boolean valid = false;
        String ssid = "";
        String bssid = "";
        if (scanObject instanceof AccessPoint) {
            accessPoint = (AccessPoint) scanObject;
            valid = isConnectedAP(accessPoint);
            ssid = accessPoint.getSSID();
            bssid = accessPoint.getBSSID();
        } else if (scanObject instanceof WifiNetwork) {
            WifiNetwork wifiNetwork = (WifiNetwork) scanObject;
            if (isConnectedNetwork(wifiNetwork)) {
                accessPoint = WifiUtils.getCurrentAccessPoint(context);
                if (accessPoint != null && accessPoint.getSSID().equals(wifiNetwork.getSSID())) {
                    ssid = accessPoint.getSSID();
                    bssid = accessPoint.getBSSID();
                    valid = true;
                }
            }
        }

        if (!valid) {
            return null;
        }

        Tracer.d(TAG, "AccessPoint " + "bssid:" + accessPoint.getBSSID() + ", ssid:" + accessPoint.getSSID());

        long ttl = WifiConfigUtil.getInstance(context).getSSLStripDetectionTTL();
        // Converts the configured TTL from hours to milliseconds; for example, 24 becomes 24 * 60
        // * 60 * 1000 = 86,400,000.
        ttl = ttl * 60 * 60 * 1000;
        LocalHistoryDB.APHistory apHistoryInfo = null;

        if (WifiUtils.isValidAccessPoint(accessPoint)) {
            apHistoryInfo = getHistory(bssid, ttl);
            Tracer.i(TAG, "valid wifi information (cache used): " + apHistoryInfo);

        } else {
            Tracer.i(TAG, "invalid wifi information (cache not used)");
        }
        //found in cache
        if (apHistoryInfo != null) {
            if (apHistoryInfo.type == 1) {
                Tracer.d(TAG, "SSL strip found in cache!");
                return new WifRiskImplSSLStrip(context, apHistoryInfo.time);
            } else if (apHistoryInfo.type == 2) {
                Tracer.d(TAG, "SSL split found in cache!");
                return new WifRiskImplSSLSplit(context, apHistoryInfo.time);
            } else if (apHistoryInfo.type == 0) {
                Tracer.d(TAG, "SSL clean found in cache!");
                return null;
            }
        }

        HttpResult httpResult = null;
        String content = null;

        String serverURL = getServerUrl(context);
        String authToken = getAuthToken(context);
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "serverURL : " + serverURL);
            Tracer.d(TAG, "token : " + authToken);
        }
        WifiRiskImpl riskSSLStrip = null;
        // Connect and read timeouts both come from the same configured value, in seconds,
        // multiplied by 1000 to get milliseconds.
        try {
            httpResult = fetchWithRetry(this.context, serverURL,
                    WifiConfigUtil.getInstance(context).getWifiSSLStripDetectionTimeout() * 1000,
                    WifiConfigUtil.getInstance(context).getWifiSSLStripDetectionTimeout() * 1000);
        } catch (Exception e) {
            Tracer.d(TAG, "", e);
            // A certificate failure during the fetch is itself recorded as a split; the result is
            // null in that case, so no token check follows and the split is returned as is.
            if (e.getCause() instanceof CertificateException) {
                riskSSLStrip = new WifRiskImplSSLSplit(context, System.currentTimeMillis());
            }
        }

        // Applies to both ScanObject kinds, because accessPoint was resolved above.
        if (!isConnectedAP(accessPoint)) {
            Tracer.d(TAG, "Connected AP changed!");

            return null;
        }

        HttpURLConnection connection = null;
        if (httpResult != null) {
            content = httpResult.content;
            connection = httpResult.connection;
        }

        boolean riskNoSSL = false;
        // A hit means the response body contains the configured token, so the expected server's
        // page was actually reached; without a hit nothing is marked clean and nothing clean is
        // cached.
        boolean hit = !TextUtils.isEmpty(content) && content.contains(authToken);

        if (hit) {
            try {
                // The final connection in the redirect chain decides the verdict: if HTTPS, the
                // certificate is checked and a null result marks the access point clean; if plain
                // HTTP, the expected page came without TLS, which counts as stripping.
                if (connection instanceof HttpsURLConnection) {
                    riskSSLStrip = checkCertificate(httpResult, (HttpsURLConnection) connection);
                    if (riskSSLStrip == null) {
                        riskNoSSL = true;
                    }
                } else {
                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                        Tracer.d(TAG, "ssl strip!");
                    }
                    riskSSLStrip = new WifRiskImplSSLStrip(this.context, System.currentTimeMillis());
                }
            } catch (Exception e) {
                // An exception from the certificate check leaves both the risk and the clean flag
                // unset, so nothing is cached for this run.
                Tracer.d(TAG, "", e);
            }
        }

        // Only found risks are stored here, with their own detection time; a split that came from
        // a fetch exception is stored this way as well.
        if (WifiUtils.isValidAccessPoint(accessPoint)) {
            if (riskSSLStrip != null) {
                LocalHistoryDB.APHistory apHistory = new LocalHistoryDB.APHistory();
                apHistory.time = riskSSLStrip.getRiskFoundTime();
                if (riskSSLStrip.getRiskType() == WifiRisk.RiskType.SSLStrip) {
                    apHistory.type = 1;
                }

                if (riskSSLStrip.getRiskType() == WifiRisk.RiskType.SSLSplit) {
                    apHistory.type = 2;
                }

                apHistory.SSID = ssid;
                apHistory.BSSID = bssid;
                apHistory.ttl = ttl;

                LocalHistoryDB.getInstance(context).addHistory(apHistory);
            }
        }

        // Clean results are cached with type 0 so later scans within the TTL skip the network
        // check.
        if (WifiUtils.isValidAccessPoint(accessPoint)) {
            if (riskNoSSL) {
                LocalHistoryDB.APHistory apHistory = new LocalHistoryDB.APHistory();
                apHistory.time = System.currentTimeMillis();
                apHistory.type = 0;
                apHistory.SSID = ssid;
                apHistory.BSSID = bssid;
                apHistory.ttl = ttl;

                LocalHistoryDB.getInstance(context).addHistory(apHistory);
            }
        }

        return riskSSLStrip;
    }

    /**
     * Collects the text between each <WifiAuth> and the following </WifiAuth>, with line breaks
     * removed, in document order. For example,
     * "<WifiAuth>ab\ncd</WifiAuth>x<WifiAuth>ef</WifiAuth>" gives ["abcd", "ef"]. An opening tag
     * without a later closing tag ends the scan.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    ArrayList<String> parseAuthTokens(HttpResult httpResult) {
        ArrayList<String> auths = new ArrayList<String>();
        String content = httpResult.content;

        while (true) {
            String authTokenHeaderLeft = "<WifiAuth>";
            String authTokenHeaderRight = "</WifiAuth>";
            int start = content.indexOf(authTokenHeaderLeft);
            // The closing tag is searched only from the opening tag onward, so a stray closing tag
            // before it is skipped.
            int end = content.indexOf(authTokenHeaderRight, start);

            if (start >= 0 && end >= 0) {
                String auth = content.substring(start + authTokenHeaderLeft.length(), end);
                auth = auth.replace("\n", "");
                auth = auth.replace("\r", "");
                auths.add(auth);
                // Continues after the consumed closing tag, so each pair is read once.
                content = content.substring(end + authTokenHeaderRight.length());
                Tracer.d(TAG, "auth is " + auth);
            }

            if (start < 0 || end < 0) {
                break;
            }
        }

        return auths;
    }

    /**
     * Computes the SHA-1 fingerprint of the first server certificate, lowercased, and accepts it
     * if any token parsed from the page is a valid SHA256withRSA signature of that fingerprint
     * under the built-in public key. Returns a split risk when no token verifies, including when
     * the page has no tokens. Returns null when there are no certificates or the first is not
     * X.509.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    WifiRiskImpl checkCertificate(HttpResult httpResult, HttpsURLConnection wifiConnection) throws Exception {
        String strFingerPrint = "";
        boolean isCertificateError = false;
        Certificate serverCerts[] = wifiConnection.getServerCertificates();
        if (serverCerts != null) {
            // Only the leaf certificate, the first in the array, is considered.
            X509Certificate cert = (serverCerts[0] != null && serverCerts[0] instanceof X509Certificate) ? (X509Certificate) serverCerts[0] : null;
            if (cert != null) {
                strFingerPrint = getFingerPrint(cert, "SHA-1");
                strFingerPrint = strFingerPrint.toLowerCase();
                ArrayList<String> auths = parseAuthTokens(httpResult);
                boolean verifyResult = false;
                for (String auth : auths) {
                    // A fresh verifier is initialised for every token, because a completed verify
                    // call leaves it needing the fingerprint bytes to be fed again.
                    Signature sig = Signature.getInstance("SHA256withRSA");
                    PublicKey key = (PublicKey) BuiltInKey.getPublicKey();
                    sig.initVerify(key);
                    sig.update(strFingerPrint.getBytes());
                    try {
                        // A token that is not valid Base64, or that has a malformed signature, is
                        // skipped silently; verifyResult is still false at that point, since the
                        // loop ends on the first true.
                        verifyResult = sig.verify(Base64.decode(auth.getBytes(), Base64.NO_WRAP));
                    } catch (Exception e) {
                        // ignored
                    }

                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                        Tracer.d(TAG, "verify result : " + verifyResult);
                    }

                    if (verifyResult) {
                        break;
                    }
                }

                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "fingerPrint: " + strFingerPrint);
                }

                // isCertificateError stays false when no leaf certificate could be examined, so
                // that case is reported as clean.
                isCertificateError = !verifyResult;
            }
        }

        WifiRiskImpl result = null;
        if (isCertificateError) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "ssl split!");
            }
            result = new WifRiskImplSSLSplit(context, System.currentTimeMillis());
        }

        return result;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public String getFingerPrint(X509Certificate cert, String algorithm) throws Exception {
        return WifiUtils.getFingerPrint(cert, algorithm);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public LocalHistoryDB.APHistory getHistory(String bssid, long ttl) {
        return LocalHistoryDB.getInstance(context).getHistory(bssid, ttl);
    }

    /**
     * Makes at most two attempts, each following up to five redirects. An exception is rethrown
     * only from the second attempt. For example, if the first attempt times out and the second
     * succeeds, the second result is returned.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    HttpResult fetchWithRetry(Context context,
                              String url,
                              int connectTimeout,
                              int readTimeout) throws Exception {

        HttpResult response = null;

        int maxRetries = 2;
        int actionCount = 0;
        // A null response also triggers the second attempt, not only an exception.
        while (actionCount < maxRetries && response == null) {
            actionCount++;

            try {
                response = fetchRedirects(context, url, connectTimeout, readTimeout, 5);
                // the loop ends once a result is returned
            } catch (Exception e) {
                if (actionCount >= maxRetries) {
                    // only the exception of the last attempt is thrown
                    throw e;
                }
            }

            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "actionCount is " + actionCount);
                Tracer.d(TAG, "httpResult  is " + response);
            }
        }

        return response;
    }

    /**
     * With a count above 1, fetches hop by hop through the Location headers and returns the last
     * response. For example, with 5 hops where A redirects to B and B has no Location header, it
     * returns B's result after two fetches. If every hop redirects, it returns the fifth response,
     * whose location is still set. A count of 1 fetches once, and a count of 0 or less returns
     * null.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    HttpResult fetchRedirects(Context context,
                              String url,
                              int connectTimeout,
                              int readTimeout,
                              int numberOfRedirects) throws Exception {

        if (numberOfRedirects > 1) {
            HttpResult httpResult = null;
            String currentUrl = url;
            // Each hop calls this method with a count of 1, so it performs exactly one
            // fetchContent.
            for (int i = 0; currentUrl != null && i < numberOfRedirects; i++) {
                httpResult = fetchRedirects(context, currentUrl, connectTimeout, readTimeout, 1);
                currentUrl = httpResult != null ? httpResult.location : null;
            }
            return httpResult;
        } else if (numberOfRedirects == 1) {
            return fetchContent(context, url, connectTimeout, readTimeout);
        }

        return null;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public boolean isConnectedAP(AccessPoint accessPoint) {
        return WifiUtils.isConnectedAP(context, accessPoint);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public boolean isConnectedNetwork(WifiNetwork wifiNetwork) {
        return WifiUtils.isConnectedNetwork(context, wifiNetwork);
    }

    @Override
    public void setScanCB(ScanCB listener) {
        this.scanCB = listener;
    }

    @Override
    public void cancel() {

    }

    @Override
    public String getScannerName() {
        return TAG;
    }

    /**
     * Issues one GET request with automatic redirects turned off, so fetchRedirects sees every hop
     * and its connection. The body is read line by line, each line followed by "\n", until the end
     * of the stream or the size cap. An exception from connecting or reading propagates; the
     * stream is closed and the connection is disconnected in either case.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    HttpResult fetchContent(Context context,
                            String url,
                            int connectTimeout,
                            int readTimeout) throws Exception {

        Tracer.d(TAG, "verifyCertificate");
        InputStream stream = null;
        HttpURLConnection connection = null;
        HttpResult result = null;
        try {
            connection = openWiFiConnection(url);
            // The trust settings must be applied before connect, because they take effect during
            // the TLS handshake.
            applyTrustSettings(connection);

            result = new HttpResult();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-type", "text/html");
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);

            connection.connect();
            // from the net
            stream = connection.getInputStream();

            // read content of the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder bufferedStringBuilder = new StringBuilder();
            String readLine;
            // len counts only line characters, not the added newlines, and the line that crosses
            // the limit is still kept; for example, a single 3,000,000-character line is read
            // whole and then reading stops.
            int len = 0;
            while (((readLine = reader.readLine()) != null)) {
                bufferedStringBuilder.append(readLine);
                bufferedStringBuilder.append("\n");
                len += readLine.length();
                if (isExceededLength(len)) {
                    break;
                }
            }
            // The Location header is read after the body, and it is null when the response does
            // not redirect.
            result.location = connection.getHeaderField(SSL_HEADLINE);
            result.content = bufferedStringBuilder.toString();
            // The connection is kept so the caller can decide between HTTP and HTTPS and read the
            // server certificates.
            result.connection = connection;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Protected so a subclass can change the body size cap used by fetchContent.
     */
    protected boolean isExceededLength(int len) {
        return len > MAX_RESPONSE_BODY_LIMIT;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public HttpURLConnection openWiFiConnection(String url) throws Exception {
        return (HttpURLConnection) WifiUtils.openWiFiConnection(context, url);
    }

    /**
     * Carries one hop's body, its Location header (or null) and the connection it came from,
     * passed from fetchContent up through fetchRedirects and fetchWithRetry to checkAccessPoint.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static class HttpResult {
        public String content;
        public String location;
        public HttpURLConnection connection;

        @Override
        public String toString() {
            return "content = " + content + "\n" +
                    "location = " + location + "\n" +
                    "connection = " + connection + "\n";
        }
    }
}
