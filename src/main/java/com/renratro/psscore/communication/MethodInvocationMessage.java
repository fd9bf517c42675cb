/*
 * Carries a connection id, a method name and the argument as a raw JSON tree, which
 * extractArgument parses on demand into a caller-chosen class with Gson.
 */
package com.renratro.psscore.communication;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.Serializable;

public class MethodInvocationMessage implements Serializable {

    public String ConnectionId;
    public String MethodName;
    public JsonElement MethodArgument;

    public <T> T extractArgument(Class<T> clazz) throws Exception {
        return new Gson().fromJson(MethodArgument, clazz);
    }
}
