package com.renratro.android.util.http;

import com.renratro.android.util.exception.RequestFailedException;
import com.renratro.android.util.exception.RestException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests to the support data service: a network failure is a RequestFailedException
 * (worth a retry), a refusal (4xx) a RestException, a server error (5xx) a RequestFailedException
 * with its status.
 */
public final class HttpUtil
{
    private HttpUtil()
    {
    }

    public static void sendPost(HttpPost post, byte[] body, String contentType) throws RequestFailedException, RestException
    {
        ByteArrayEntity entity = new ByteArrayEntity(body);
        entity.setContentType(contentType);
        post.setEntity(entity);
        execute(post, new DefaultHttpClient());
    }

    public static void executeWithBody(HttpEntityEnclosingRequestBase request, String body, String contentType, HttpClient client) throws RequestFailedException, RestException
    {
        StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
        entity.setContentType(contentType);
        request.setEntity(entity);
        execute(request, client);
    }

    public static void execute(HttpUriRequest request, HttpClient client) throws RequestFailedException, RestException
    {
        try
        {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            EntityUtils.consume(response.getEntity());
            if (status >= 500)
            {
                throw new RequestFailedException("server error", status);
            }
            if (status >= 400)
            {
                throw new RestException("request refused: " + status);
            }
        }
        catch (IOException e)
        {
            throw new RequestFailedException("request failed", e);
        }
    }
}
