package com.zenrivio.features.convert;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversion actions a set of feature tiles may use.
 */
public class ConvertActionsBuilder {
    private final List<ConvertAction> actions = new ArrayList<ConvertAction>();

    public ConvertActionsBuilder add(ConvertAction action) {
        actions.add(action);
        return this;
    }

    /** The action with the highest weight, or null when there is none. */
    public ConvertAction best() {
        ConvertAction best = null;
        for (ConvertAction action : actions) {
            if (best == null || action.getWeight() > best.getWeight()) {
                best = action;
            }
        }
        return best;
    }
}
