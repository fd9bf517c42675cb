package com.zenrivio.fragment.toolkit;

import java.util.List;

/**
 * A fragment whose action can be set off from outside it (e.g. the screen that hosts it, asked to
 * scan by its launch intent).
 */
public interface ActionTrigger {
    interface Listener {
    }

    void setTriggerListener(Listener listener);

    List<String> getActionNames();

    /** Sets off the fragment's action. */
    void onTrigger();
}
