/*
 * Sends one multipart/form-data POST over HttpURLConnection, writing each part straight to the
 * request stream. Calls must go in order: connectForMultipart, then any form and file parts, then
 * finishMultipart to write the closing boundary and close the stream, then getResponse. Every part
 * is separated by the same fixed boundary.
 */
package com.evdedex.mobile.android.networking.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uploads a file with form fields as multipart/form-data.
 */
public class HttpMultipartClient
{
    private static final String BOUNDARY = "----LPMobileBoundary7MA4YWxkTrZu0gW";
    private final String url;
    private HttpURLConnection connection;
    private OutputStream out;

    public HttpMultipartClient(String url)
    {
        this.url = url;
    }

    public void connectForMultipart() throws IOException
    {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The boundary declared here must match the one written before each part and in the
        // closing line.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // Getting the output stream starts the request, so request properties cannot be changed
        // after this line.
        out = connection.getOutputStream();
    }

    public void addFormPart(String name, String value) throws IOException
    {
        // A part is the boundary line, a Content-Disposition header, a blank line, then the value;
        // text is encoded as UTF-8.
        write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n");
    }

    public void addFilePart(String name, String fileName, byte[] data) throws IOException
    {
        write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        // The file bytes are written as they are, typed as application/octet-stream, followed by
        // CRLF to end the part.
        out.write(data);
        write("\r\n");
    }

    public void finishMultipart() throws IOException
    {
        // The trailing "--" after the boundary marks the last part; the request body is complete
        // once the stream is closed.
        write("--" + BOUNDARY + "--\r\n");
        out.close();
    }

    public String getResponse() throws IOException
    {
        // HttpURLConnection throws IOException here for an error status, so only a successful body
        // is returned.
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads in 4096-byte chunks until read reports the end of the stream, then decodes the
            // whole body as UTF-8.
            for (int n; (n = in.read(chunk)) > 0; )
            {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
        finally
        {
            // Disconnects in the finally block, whether reading succeeded or failed.
            connection.disconnect();
        }
    }

    private void write(String s) throws IOException
    {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }
}
