/*
 * Pairs an entity with a report type taken from its listener path, or from its fully qualified
 * class name when that path is null.
 */
package com.renratro.psscore.datacollection;

import java.io.Serializable;

public class SharedEntityWrapper implements Serializable {
    public SharedEntity Data;
    public String ReportType;

    public SharedEntityWrapper(final SharedEntity data) {
        this.Data = data;
        this.ReportType = data.getListenerUrlPath() == null ? data.getClass().getName() : data.getListenerUrlPath();
    }
}
