package com.evdedex.mobile.android.model;

/**
 * A chat skill (a queue of agents) of an account: whether it is the default and whether agents
 * are available in it.
 */
public class Skill
{
    public static final String DEFAULT_ACCOUNT_NAME = "default";

    private final boolean isDefault;
    private final boolean enabled;
    private boolean stateChanged;

    public Skill(boolean isDefault, boolean enabled)
    {
        this.isDefault = isDefault;
        this.enabled = enabled;
    }

    public boolean isDefault() { return isDefault; }
    public boolean isEnabled() { return enabled; }
    public boolean isStateChanged() { return stateChanged; }
    public void setStateChanged(boolean changed) { this.stateChanged = changed; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Skill && ((Skill) o).isDefault == isDefault && ((Skill) o).enabled == enabled;
    }

    @Override
    public int hashCode()
    {
        return (isDefault ? 2 : 0) + (enabled ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return "Skill{default=" + isDefault + ", enabled=" + enabled + ", stateChanged=" + stateChanged + "}";
    }
}
