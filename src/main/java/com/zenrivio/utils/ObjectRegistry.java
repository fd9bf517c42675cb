package com.zenrivio.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps an object across an activity's recreation: register gives an id to put in the saved
 * state, and get hands the object back once (and forgets it).
 */
public final class ObjectRegistry {
    private static final Map<Long, Object> sObjects = new HashMap<Long, Object>();
    private static long sNextId = 1;

    private ObjectRegistry() {
    }

    public static synchronized long register(Object object) {
        long id = sNextId++;
        sObjects.put(id, object);
        return id;
    }

    public static synchronized Object get(long id) {
        return sObjects.remove(id);
    }
}
