package app.manager;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;
import com.zenrivio.dsf.threat.ThreatFilter;
import com.zenrivio.dsf.threat.ThreatManager;

import java.util.List;

/**
 * Interface for managing and remediating detected threats.
 */
public interface ThreatController {
    /**
     * These sub-interfaces add no methods. They let callers use the ThreatManager observer, filter
     * and result types through this controller.
     */
    public static interface ThreatEventObserver extends ThreatManager.ThreatObserver {
    }

    /**
     * Action filter.
     */
    public static interface ActionFilter extends ThreatFilter {
    }

    /**
     * Callback for remediation result.
     */
    public static interface ActionResultHandler extends ThreatManager.ActionResultListener {
    }

    /**
     * Represents action performed upon a threat and the number of objects impacted.
     */
    public static class ActionOutcome {
        /**
         * Action performed.
         */
        public final Action action;

        /**
         * Number of objects impacted.
         */
        public final int count;

        /**
         * The result argument is stored as count, the number of objects impacted. Its range is not
         * checked, so any int, including a negative one, is kept.
         */
        public ActionOutcome(Action action, int result) {
            this.action = action;
            this.count = result;
        }
    }

    /**
     * Observers registered here receive threat events through the ThreatManager.ThreatObserver
     * methods they inherit.
     */
    public void addThreatObserver(ThreatEventObserver obs);

    public void removeThreatObserver(ThreatEventObserver obs);

    /**
     * Handles an infected object reported from a scan.
     *
     * @param property Property of the object.
     * @param objs Infected object to handle.
     * @param src The object source.
     * @param ignore Whether the object is to be ignored.
     * @return <code>true</code> if no conditional or after rescan there is no conditional;
     *         <code>false</code> if further action is required from user.
     */
    public boolean handleInfectedObject(String property,
                    InfectedObj objs, Object src, boolean ignore);

    /**
     * Reports and handles the threat objects reported by the scanner.
     *
     * @param infObjId ID of the infected object.
     * @param threat The threat object to report.
     * @param src The object source.
     * @param handler Callback upon action result is available.
     * @see #handleInfectedObject(String, InfectedObj, Object, boolean)
     */
    public void reportThreat(String infObjId, Threat threat, Object src,
            ActionResultHandler handler);

    /**
     * Records a threat reported from a scanner by its name.
     *
     * @param inObjId ID of the InfectedObj the threat is associated with.
     * @param name Name of the threat.
     * @param src Object associated with this call.
     * @param handler Callback upon action result is available.
     */
    public void reportNamedThreat(String inObjId, String name, Object src,
            ActionResultHandler handler);

    /**
     * Clears the threat recorded for an infected object.
     *
     * @param infObjId ID of the infected object.
     */
    public void clearThreat(String infObjId);

    public void reportClean(String inObjId, int severity);

    /**
     * Remediate an infected object with existing actions available for it.
     *
     * @param inObjId ID of the object to be remediated.
     * @param elemId ID of the element, such as process ID.
     * @param obj An optional object that could be resolved.
     * @return <code>false</code> if object is not detected, or action taken is not successful;
     *         <code>true</code> o.w.
     */
    public boolean tryRemediate(String inObjId, String elemId, Object obj);

    /**
     * Gets the detailed information of a threat.
     *
     * @param infObjId ID of the infected object.
     * @return Threat object unique to the source of the detection.
     */
    public Threat getThreat(String infObjId);

    /**
     * Gets all threats in an infected object.
     *
     * @param infObjId ID of the infected object.
     * @return A list of all the threats detected in the object.
     */
    public List<Threat> getThreatInObject(String infObjId);

    /**
     * Checks if an object is considered VIRUS infected.
     *
     * @param objId ID of the object which needs to be checked.
     * @return <code>true</code> if object is infected; <code>false</code> o.w.
     */
    public boolean isInfected(String objId);

    /**
     * Retrieve a list of infected objects that are being tracked.
     *
     * @return a list of contents that are infected
     */
    public List<String> getAllInfectedObjList();

    /**
     * Retrieve number of objects that are being tracked.
     *
     * @return the number of infected objects
     */
    public int getInfectedObjCount();

    /**
     * Add an action filter to the threat manager.
     *
     * @param filter The action filter.
     */
    public void addActionFilter(ActionFilter filter);

    /**
     * Mark a threat as ignored.
     *
     * @param ignore True to ignore, false to restore (i.e. remove ignore bit).
     * @param threat Threat to be marked.
     * @return True if the threat has had its state changed.
     */
    public boolean markThreatActive(boolean ignore, Threat threat);

    /**
     * Checks the active state of a threat.
     *
     * @param threat Threat to be checked.
     * @return The active state of the threat.
     */
    public boolean isThreatActive(Threat threat);

    /**
     * Clears all data stored in the internal storage.
     */
    public void clearData();

    /**
     * Adds an action outcome.
     *
     * @param outcome The action outcome.
     */
    public void detachScanEngine(ActionOutcome outcome);

    /**
     * Removes an action outcome.
     *
     * @param outcome The action outcome.
     */
    public void attachScanEngine(ActionOutcome outcome);
}
