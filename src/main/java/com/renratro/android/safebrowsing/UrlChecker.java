/*
 * A single shared instance reads the catalog server address from AppCatalogPrefs on each check. It
 * sends a request to "/v1/url" with the URL-encoded address and the API key and secret as headers.
 * It reads the whole response body and turns its "threat" field into a UrlVerdict. Any failure
 * along the way ends in null.
 */
package com.renratro.android.safebrowsing;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.common.application.BaseApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the reputation server (the app catalog server of the settings) for a URL's verdict.
 */
public final class UrlChecker
{
    private static final UrlChecker instance = new UrlChecker();

    private UrlChecker()
    {
    }

    public static UrlChecker getInstance()
    {
        return instance;
    }

    /** The verdict, or null when the server cannot be asked. */
    public UrlVerdict check(String url, String apiKey, String apiSecret)
    {
        // Read on every call, so a changed server setting applies to the next check.
        String server = AppCatalogPrefs.getInstance(BaseApplication.getInstance()).getCatalogUrl();
        try
        {
            // Encoding keeps characters in the checked URL from breaking the query string; for
            // example, "a?b=1&c" becomes "a%3Fb%3D1%26c".
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/v1/url?url=" + URLEncoder.encode(url, "UTF-8")).openConnection();
            connection.setRequestProperty("X-Api-Key", apiKey);
            connection.setRequestProperty("X-Api-Secret", apiSecret);
            // getInputStream throws for an HTTP error status, which reaches the outer catch and
            // gives null.
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) > 0; )
                {
                    body.write(chunk, 0, n);
                }
                // A body without "threat" yields "none", which is not a threat. A body that is not
                // a JSON object throws and gives null.
                return new UrlVerdict(new JSONObject(body.toString("UTF-8")).optString("threat", "none"));
            }
            finally
            {
                // Runs after the try-with-resources block has closed the stream, on success and on
                // failure.
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            // Null means no answer, which callers can tell apart from a "none" verdict.
            return null;
        }
    }
}
