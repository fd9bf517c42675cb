package com.renratro.android.pss.remote.navigation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Describes the properties of an intent.
 */
public class IntentDescriptor implements Serializable {
    /**
     * Action for the intent.
     */
    public String Action;

    /**
     * List of flags for the intent
     */
    public List<Integer> Flags;

    /**
     * Extras of the intent
     */
    public Map<String, Object> Extras;

    /**
     * Package name of the intent's component.
     */
    public String PackageName;

    /**
     * Class name of the intent's component.
     */
    public String ClassName;
}
