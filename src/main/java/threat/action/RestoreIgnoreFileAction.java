package threat.action;

import app.manager.IgnoreList;
import app.manager.IgnoreListImpl;
import app.manager.impl.ThreatManagerImpl;

import android.content.Context;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Restores an ignored file
 */
public class RestoreIgnoreFileAction extends Action {
    /**
     * Built lazily and reused; holds only the FILE content type.
     */
    private List<String> contentTypes = null;

    public RestoreIgnoreFileAction(Context context) {
        super(context);
    }

    @Override
    protected boolean doAction(Threat threat) {
        // Remove threat from IgnoreList
        return IgnoreListImpl.getInstance(getContext()).unignoreThreat(new IgnoreList.IgnoredThreat(threat));
    }

    @Override
    public String getActionType() {
        return ActionType.Restore.getTypeString();
    }

    @Override
    public List<String> getSupportedContentTypes() {
        if (this.contentTypes == null) {
            this.contentTypes = new ArrayList<String>(1);
            this.contentTypes.add(ContentType.FILE.getTypeString());
        }
        return this.contentTypes;
    }

    @Override
    protected boolean postAction(Threat threat) {
        // After the threat leaves the ignore list, it is marked active again so it shows up as a
        // live threat. This always reports success.
        ThreatManagerImpl.getInstance(getContext()).markThreatActive(true, threat);
        return true;
    }

    @Override
    protected boolean preAction(Threat threat) {
        // Only file threats qualify; a null threat or any other object type skips the action.
        return threat != null && ContentType.FILE.getTypeString().equals(threat.getInfectedObjType());
    }

    @Override
    public String getDependedActionType(Threat threat) {
        return null;
    }

    @Override
    public String getDescription() {
        return "Restore Ignore File";
    }

    @Override
    public boolean isDestructive() {
        return false;
    }
}
