// Stand-in for Firebase app indexing's indexable item (Firebase app indexing is not served here).
package com.google.firebase.appindexing;

import java.util.HashMap;
import java.util.Map;

public class Indexable {
    final Map<String, Object> values;

    Indexable(Map<String, Object> values) {
        this.values = values;
    }

    public String getUrl() {
        return (String) values.get("url");
    }

    public Object get(String key) {
        return values.get(key);
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder setId(String id) { return put("id", id); }
        public Builder setName(String name) { return put("name", name); }
        public Builder setDescription(String description) { return put("description", description); }
        public Builder setUrl(String url) { return put("url", url); }
        public Builder setSameAs(String url) { return put("sameAs", url); }
        public Builder setImage(String url) { return put("image", url); }
        public Builder setKeywords(String... keywords) { return put("keywords", keywords); }

        public Indexable build() {
            return new Indexable(new HashMap<>(values));
        }
    }
}
