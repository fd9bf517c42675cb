package threat.action;

import app.manager.TrustedAppsStore;
import app.manager.impl.TrustedAppManagerImpl;

import android.content.Context;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Trusts application
 */
public class TrustAppAction extends Action {

    private List<String> contentTypes = null;

    public TrustAppAction(Context context) {
        super(context);
    }

    /**
     * The infected object ID is used as the package name, and the threat name as the app name.
     */
    @Override
    protected boolean doAction(Threat threat) {
        // create trust application with package name and app name
        TrustedAppsStore.TrustedApp trustedApp = new TrustedAppsStore.TrustedApp(threat.getInfectedObjID(), threat.getName());
        return TrustedAppManagerImpl.getInstance(getContext()).addTrustedApp(trustedApp);
    }

    @Override
    public String getActionType() {
        return ActionType.Trust.getTypeString();
    }

    @Override
    public List<String> getSupportedContentTypes() {
        // Lists APP, SMS and MMS, but preAction below still accepts only APP threats.
        if (this.contentTypes == null) {
            this.contentTypes = new ArrayList<String>(3);
            this.contentTypes.add(ContentType.APP.getTypeString());
            this.contentTypes.add(ContentType.SMS.getTypeString());
            this.contentTypes.add(ContentType.MMS.getTypeString());
        }
        return this.contentTypes;
    }

    @Override
    protected boolean preAction(Threat threat) {
        // Needs a non-null APP threat whose type is Suspicious or one of the three PUP kinds. Any
        // other threat type, malware included, is refused.
        return threat != null && ContentType.APP.getTypeString().equals(threat.getInfectedObjType()) &&
                (threat.getType() == Threat.Type.Suspicious
                        || threat.getType() == Threat.Type.PUP_ADWARE
                        || threat.getType() == Threat.Type.PUP_SPYWARE
                        || threat.getType() == Threat.Type.PUP);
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
        return "Trust App";
    }

    @Override
    public boolean isDestructive() {
        return true;
    }
}
