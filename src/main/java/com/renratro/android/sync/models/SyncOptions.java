package com.renratro.android.sync.models;

import com.renratro.android.sync.tasks.SyncItem;

import java.util.List;

/**
 * How one sync run goes: its tasks, its direction and type, and which errors stop it.
 */
public class SyncOptions
{
    private List<SyncItem> syncTasks;
    private boolean fullSync;
    private boolean interactive;
    private boolean batteryErrorDialogs;
    private boolean roamingDialogs;
    private boolean settingsErrorDialogs;
    private SyncDirection direction;
    private SyncDirection intendedDirection;
    private SyncType syncType;
    private boolean cancelOnLowBattery;
    private boolean ignoreBatteryLevel;

    public List<SyncItem> getSyncTasks() { return syncTasks; }
    public void setSyncTasks(List<SyncItem> syncTasks) { this.syncTasks = syncTasks; }
    public boolean isFullSync() { return fullSync; }
    public void setFullSync(boolean fullSync) { this.fullSync = fullSync; }
    public boolean isInteractive() { return interactive; }
    public void setInteractive(boolean interactive) { this.interactive = interactive; }
    public void setBatteryErrorDialogs(boolean on) { this.batteryErrorDialogs = on; }
    public void setRoamingDialogs(boolean on) { this.roamingDialogs = on; }
    public void setSettingsErrorDialogs(boolean on) { this.settingsErrorDialogs = on; }
    public SyncDirection getDirection() { return direction; }
    public void setDirection(SyncDirection direction) { this.direction = direction; }
    public void setIntendedDirection(SyncDirection direction) { this.intendedDirection = direction; }
    public SyncType getSyncType() { return syncType; }
    public void setSyncType(SyncType syncType) { this.syncType = syncType; }
    public boolean isCancelOnLowBattery() { return cancelOnLowBattery; }
    public void setCancelOnLowBattery(boolean on) { this.cancelOnLowBattery = on; }
    public boolean isIgnoreBatteryLevel() { return ignoreBatteryLevel; }
    public void setIgnoreBatteryLevel(boolean on) { this.ignoreBatteryLevel = on; }
}
