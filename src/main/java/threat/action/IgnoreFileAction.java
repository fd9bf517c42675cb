package threat.action;

import android.content.Context;

import app.manager.IgnoreList;
import app.manager.IgnoreListImpl;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;
import com.zenrivio.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ignores a file threat
 */
public class IgnoreFileAction extends Action {
    /**
     * Built lazily on first call and then reused, so every caller gets the same one-element list.
     */
    private List<String> contentTypes = null;

    public IgnoreFileAction(Context context) {
        super(context);
    }

    @Override
    protected boolean doAction(Threat threat) {
        // add threat to IgnoreList
        return IgnoreListImpl.getInstance(getContext()).ignoreThreat(new IgnoreList.IgnoredThreat(threat));
    }

    @Override
    public String getActionType() {
        // Ignoring a file is reported as a Trust action; there is no separate ignore type here.
        return ActionType.Trust.getTypeString();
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
    protected boolean preAction(Threat threat) {
        // A null threat is rejected before FileUtils is built from its object ID.
        if (threat == null) {
            return false;
        }
        FileUtils fileUtils = new FileUtils(threat.getInfectedObjID());
        return !fileUtils.isWritable(getContext());
    }

    @Override
    protected boolean postAction(Threat threat) {
        return true;
    }

    @Override
    public String getDependedActionType(Threat threat) {
        return null;
    }

    @Override
    public String getDescription() {
        return "Ignore File";
    }

    @Override
    public boolean isDestructive() {
        return true;
    }
}
