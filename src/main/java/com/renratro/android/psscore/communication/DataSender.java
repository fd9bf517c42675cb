/*
 * Sends an object as gzip-compressed JSON in a single HTTP POST. The object is serialized with the
 * shared Gson instance, turned into bytes and compressed. It is then posted to the URI that the
 * registered ConfigurationUris builds from the sender name.
 */
package com.renratro.android.psscore.communication;

import com.renratro.android.util.compression.GzipUtil;
import com.renratro.android.util.exception.RequestFailedException;
import com.renratro.android.util.exception.RestException;
import com.renratro.android.util.http.HttpUtil;
import com.renratro.android.util.json.JsonUtil;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.uri.ConfigurationUris;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;

public class DataSender {

    private final ConfigurationUris dramelinUriCreator;

    public DataSender()
    {
        // The URI builder is looked up from ServiceFactory once, at construction, so it must be
        // registered before the first DataSender is created.
        dramelinUriCreator = ServiceFactory.getInstance().getService(ConfigurationUris.class);
    }

    public void sendData(String senderName, Object data)
            throws RequestFailedException, RestException {
        String json = jsonSerialize(data);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream gout = new DataOutputStream(bos);
        // The stream is in memory; this catch only turns the checked IOException declared by the
        // stream API into RequestFailedException.
        try {
            // getBytes encodes with the platform default charset.
            gout.write(json.getBytes());
        } catch (IOException e) {
            throw new RequestFailedException("failed to write data to outputstream", e);
        }
        byte[] bytesSent = bos.toByteArray();
        bytesSent = GzipUtil.compress(bytesSent);
        String dataSendingUri = dramelinUriCreator.createDataSendingUri(senderName);
        HttpPost post = new HttpPost(dataSendingUri);
        // Tells the server that the body is gzip-compressed, while the content type passed below
        // stays application/json.
        post.setHeader("Content-Encoding", "gzip");
        HttpUtil.sendPost(post, bytesSent, "application/json");
    }

    private String jsonSerialize(Object data) {
        return JsonUtil.GSON.toJson(data);
    }
}
