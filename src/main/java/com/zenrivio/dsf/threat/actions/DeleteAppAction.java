/*
 * Removes an app threat by opening the system uninstall screen for the package named by the
 * threat's target, and asks that screen to report a result. The threat counts as removed only once
 * the package manager can no longer find that package.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * Asks the user to uninstall the infected app (the system's uninstall screen) and waits for it.
 */
public class DeleteAppAction extends BaseThreatAction {

    public DeleteAppAction(Context context) {
        super(context);
    }

    @Override
    protected boolean canHandle(Threat threat) {
        return canStartActivity();
    }

    @Override
    protected boolean isThreatRemoved(Threat threat) {
        try {
            // Flags 0 asks for no extra package details, because only whether the lookup throws
            // matters.
            getContext().getPackageManager().getPackageInfo(threat.getTarget(), 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    protected Intent buildIntent(Threat threat) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + threat.getTarget()));
        // EXTRA_RETURN_RESULT asks the uninstaller to send back whether the uninstall went
        // through, rather than just closing.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        return intent;
    }

    @Override
    protected boolean removeThreat(Threat threat) {
        return startActivityForResult(buildIntent(threat));
    }

    @Override
    public String getDisplayName() {
        return "Delete Application";
    }
}
