/*
 * Relays threat added, changed and removed events from the controller to an SDK threat observer,
 * wrapping each internal Threat in a new VSMThreatImpl, and reports the observer's content types
 * as internal type names. A null observer makes every event a no-op.
 */
package com.zenrivio.vsm.impl.threat.adapter;

import app.manager.ThreatController.ThreatEventObserver;

import android.text.TextUtils;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.sdk.vsm.manager.VSMThreatManager.VSMThreatObserver;
import com.zenrivio.sdk.vsm.scan.VSMContentType;
import com.zenrivio.vsm.impl.scan.VSMThreatImpl;

import java.util.ArrayList;
import java.util.List;

public class ThreatObserverAdapter implements ThreatEventObserver {
	private final VSMThreatObserver observer;
	
	public ThreatObserverAdapter(VSMThreatObserver observer){
		this.observer = observer;
	}

	@Override
	public void added(Threat threat) {
		if (observer != null) {
			observer.onAdded(new VSMThreatImpl(threat));
		}
	}

	@Override
	public void changed(Threat oldThreat, Threat newThreat) {
		if (observer != null) {
			observer.onChanged(new VSMThreatImpl(oldThreat), new VSMThreatImpl(newThreat));
		}
	}

	@Override
	public List<String> getCaredContentTypes() {
		if (observer != null) {
			List<VSMContentType> listContents = observer.getCaredContentTypes();
			// Null comes back when there is no observer or its list is null or empty, but a list
			// whose entries all convert to empty names yields an empty list, so callers can see
			// either answer.
			if (listContents != null && listContents.size() > 0) {
				List<String> listString = new ArrayList<String>(listContents.size());
				String temp = null;
				for (VSMContentType content : listContents) {
					temp = ContentTypeConverter.toTypeName(content);
					// Types with no internal name are skipped, so the result may be shorter than
					// the input.
					if (TextUtils.isEmpty(temp)) {
						continue;
					}
					listString.add(temp);
				}
				return listString;
			}
		}
		return null;
	}

	@Override
	public void removed(Threat threat) {
		if (observer != null) {
			observer.onRemoved(new VSMThreatImpl(threat));
		}
	}
}
