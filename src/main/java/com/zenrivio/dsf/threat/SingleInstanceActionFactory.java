/*
 * Keeps registered actions with their priorities in a list guarded by the instance lock. Each
 * lookup picks, among actions whose type matches and whose content types admit the threat, the one
 * with the highest priority. The context given to the constructor is not kept.
 */
package com.zenrivio.dsf.threat;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one instance of each registered action; for an action type and a threat it gives the
 * registered action of the highest priority that supports the threat's content type.
 */
public class SingleInstanceActionFactory {
    private static final class Entry {
        final Action action;
        final int priority;

        Entry(Action action, int priority) {
            this.action = action;
            this.priority = priority;
        }
    }

    private final List<Entry> actions = new ArrayList<Entry>();

    public SingleInstanceActionFactory(Context context) {
    }

    /**
     * Registering the same action twice adds a second entry; a null action is ignored.
     */
    public synchronized void registerAction(Action action, int priority) {
        if (action != null) {
            actions.add(new Entry(action, priority));
        }
    }

    public synchronized void unregisterAction(Action action) {
        // Walks backwards so removals don't shift indices still to be visited. Every entry holding
        // that same instance, compared by identity, is removed.
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (actions.get(i).action == action) {
                actions.remove(i);
            }
        }
    }

    public synchronized Action getAction(String actionType, Threat threat) {
        Entry best = null;
        for (Entry e : actions) {
            if (!e.action.getActionType().equals(actionType)) {
                continue;
            }
            List<String> types = e.action.getSupportedContentTypes();
            // With a null threat, or an action that returns null content types, the content-type
            // check is skipped.
            if (threat != null && types != null && !types.contains(threat.getContentType())) {
                continue;
            }
            // The strict > keeps the earliest registered entry on a tie. Priorities 5, 5, 7 pick
            // the 7; priorities 5, 5 pick the first.
            if (best == null || e.priority > best.priority) {
                best = e;
            }
        }
        return best == null ? null : best.action;
    }
}
