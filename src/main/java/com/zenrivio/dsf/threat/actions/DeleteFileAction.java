/*
 * Removes a file threat by deleting the file at the path held in the threat's target. Removal is
 * confirmed by checking that the file no longer exists, and the action is offered only for the
 * file content type.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Deletes the infected file.
 */
public class DeleteFileAction extends BaseThreatAction {

    public DeleteFileAction(Context context) {
        super(context);
    }

    @Override
    protected boolean canHandle(Threat threat) {
        File f = new File(threat.getTarget());
        // A file that is already gone still counts as handleable, so it can be reported removed.
        // Otherwise, deleting an entry needs write access to its parent directory, so a path with
        // no parent, such as a bare name, is refused.
        return !f.exists() || (f.getParentFile() != null && f.getParentFile().canWrite());
    }

    @Override
    protected boolean isThreatRemoved(Threat threat) {
        return !new File(threat.getTarget()).exists();
    }

    @Override
    protected boolean removeThreat(Threat threat) {
        return new File(threat.getTarget()).delete();
    }

    @Override
    public String getDisplayName() {
        return "Delete File";
    }

    @Override
    public List<String> getSupportedContentTypes() {
        return Collections.singletonList(ContentType.FILE.getTypeString());
    }
}
