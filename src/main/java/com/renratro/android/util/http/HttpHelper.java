package com.renratro.android.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests whose answer is text.
 */
public final class HttpHelper
{
    private static final HttpHelper instance = new HttpHelper();

    private HttpHelper()
    {
    }

    public static HttpHelper getInstance()
    {
        return instance;
    }

    /** The body of the answer to a GET of the URL; an answer other than 2xx fails with its status. */
    public String get(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            int status = connection.getResponseCode();
            if (status / 100 != 2)
            {
                throw new IOException("GET " + url + " answered " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0; )
            {
                body.write(chunk, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }
}
