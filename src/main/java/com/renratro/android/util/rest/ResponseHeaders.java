package com.renratro.android.util.rest;

import org.apache.http.Header;

/**
 * The headers of a server response, looked up by name.
 */
public class ResponseHeaders
{
    private final Header[] headers;

    public ResponseHeaders(Header[] headers)
    {
        this.headers = headers == null ? new Header[0] : headers;
    }

    /** The first header of that name (case ignored), or null. */
    public Header getHeader(String name)
    {
        for (Header header : headers)
        {
            if (header.getName().equalsIgnoreCase(name))
            {
                return header;
            }
        }
        return null;
    }
}
