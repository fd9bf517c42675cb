package com.zenrivio.widget;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The reasons that keep the app's widgets from acting (a shown lock screen).
 */
public class WidgetBlockManager {
    private static final WidgetBlockManager sInstance = new WidgetBlockManager();
    private final Set<String> blocks = Collections.synchronizedSet(new HashSet<String>());

    public static WidgetBlockManager getInstance() {
        return sInstance;
    }

    public void setBlocked(String reason, boolean blocked) {
        if (blocked) {
            blocks.add(reason);
        } else {
            blocks.remove(reason);
        }
    }
}
