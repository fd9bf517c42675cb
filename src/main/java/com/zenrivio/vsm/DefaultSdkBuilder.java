/*
 * Supplies the threat actions as a fresh list of ActionOutcome pairs. Each call to buildActions
 * creates new action objects bound to the given context. Eleven actions are paired with 10, and
 * SysRemoveDeviceAdminAction is paired with 5. The builder holds no state, so the list is the same
 * on every call.
 */
package com.zenrivio.vsm;

import android.content.Context;
import android.util.AttributeSet;

import app.manager.ThreatController;

import com.zenrivio.dsf.threat.actions.CheckVanishedAppAction;
import com.zenrivio.dsf.threat.actions.CheckVanishedFileAction;
import com.zenrivio.dsf.threat.actions.CheckVanishedMessageAction;
import com.zenrivio.dsf.threat.actions.DeleteAppAction;
import com.zenrivio.dsf.threat.actions.DeleteFileAction;
import com.zenrivio.dsf.threat.actions.DeleteMessageAction;
import com.zenrivio.dsf.threat.actions.QuarantineAppAction;
import com.zenrivio.dsf.threat.actions.RemoveDeviceAdminAction;
import com.zenrivio.dsf.threat.actions.SysRemoveDeviceAdminAction;
import com.zenrivio.vsm.sdk.SdkBuilder;

import java.util.ArrayList;
import java.util.List;

import threat.action.IgnoreFileAction;
import threat.action.RestoreIgnoreFileAction;
import threat.action.TrustAppAction;

/**
 * The actions of the app: check vanished, delete, trust, ignore and restore files, quarantine,
 * device admin removal.
 */
public class DefaultSdkBuilder implements SdkBuilder {

    /**
     * Both constructor arguments are ignored.
     */
    public DefaultSdkBuilder(Context context, AttributeSet attrs) {
    }

    /**
     * Wraps an action and its number into one ActionOutcome appended to the list.
     */
    private static void add(List<ThreatController.ActionOutcome> list, com.zenrivio.dsf.threat.Action a, int p) {
        list.add(new ThreatController.ActionOutcome(a, p));
    }

    @Override
    public List<ThreatController.ActionOutcome> buildActions(Context context) {
        // Actions are appended in a fixed order, so callers that read the list in sequence see
        // this order.
        List<ThreatController.ActionOutcome> list = new ArrayList<ThreatController.ActionOutcome>();
        add(list, new CheckVanishedAppAction(context), 10);
        add(list, new CheckVanishedFileAction(context), 10);
        add(list, new CheckVanishedMessageAction(context), 10);
        add(list, new DeleteAppAction(context), 10);
        add(list, new DeleteFileAction(context), 10);
        add(list, new DeleteMessageAction(context), 10);
        add(list, new TrustAppAction(context), 10);
        add(list, new IgnoreFileAction(context), 10);
        add(list, new RestoreIgnoreFileAction(context), 10);
        add(list, new QuarantineAppAction(context), 10);
        add(list, new RemoveDeviceAdminAction(context), 10);
        // The only entry paired with 5 rather than 10.
        add(list, new SysRemoveDeviceAdminAction(context), 5);
        return list;
    }
}
