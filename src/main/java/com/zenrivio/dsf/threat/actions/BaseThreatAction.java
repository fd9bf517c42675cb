/*
 * Base for delete actions built on Action. preAction admits a non-null threat that the subclass
 * can handle. doAction skips removal when the object is already gone, and postAction confirms the
 * removal by checking again. Subclasses supply the handling test, the removal, the removal check
 * and a display name, which also serves as the description.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A delete action: it takes a threat it can handle, removes it, and succeeds when the threat is
 * gone afterwards. Apps unless a subclass names other content types.
 */
public abstract class BaseThreatAction extends Action {

    protected BaseThreatAction(Context context) {
        super(context);
    }

    protected abstract boolean canHandle(Threat threat);

    protected abstract boolean isThreatRemoved(Threat threat);

    protected abstract boolean removeThreat(Threat threat);

    public abstract String getDisplayName();

    /**
     * Every Threat.Type by default; subclasses narrow the list by overriding.
     */
    protected List<Threat.Type> getSupportedTypes() {
        return Arrays.asList(Threat.Type.values());
    }

    @Override
    protected boolean preAction(Threat threat) {
        return threat != null && canHandle(threat);
    }

    @Override
    protected boolean doAction(Threat threat) {
        // removeThreat runs only when isThreatRemoved is false, so an object that is already gone
        // counts as done.
        return isThreatRemoved(threat) || removeThreat(threat);
    }

    @Override
    protected boolean postAction(Threat threat) {
        return isThreatRemoved(threat);
    }

    @Override
    public String getActionType() {
        return ActionType.Delete.getTypeString();
    }

    @Override
    public String getDependedActionType(Threat threat) {
        return null;
    }

    @Override
    public String getDescription() {
        return getDisplayName();
    }

    @Override
    public boolean isDestructive() {
        // Destructive, so after a success on a managed threat ThreatManager drops the threat's
        // record.
        return true;
    }

    @Override
    public List<String> getSupportedContentTypes() {
        // Only the app content type by default, so factory lookups for threats of other content
        // types skip this action unless a subclass overrides this method.
        return Collections.singletonList(ContentType.APP.getTypeString());
    }
}
