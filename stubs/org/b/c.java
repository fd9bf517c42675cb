// Stand-in for the object type of the shrunk JSON library the runtime service names (not on Maven Central under this name): named values that turn into a JSON object.
package org.b;

import org.json.JSONException;
import org.json.JSONObject;

public class c {
    private final JSONObject values = new JSONObject();

    public c a(String name, Object value) throws b {
        try {
            values.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new b(e.getMessage());
        }
        return this;
    }

    public c b(String name, boolean value) throws b {
        return a(name, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
