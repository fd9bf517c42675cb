package com.zenrivio.vsm.sdk;

import com.zenrivio.cloudscan.mc20.BaseReputation;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;
import com.zenrivio.dsf.threat.ThreatManager;

import java.util.List;

/**
 * Main access point for ThreatScan Service
 *
 */
public interface ThreatMgr {
	/**
	 * This adds no methods, so the ThreatManager.ThreatObserver contract applies as it is.
	 */
	public static interface ThreatObserver extends ThreatManager.ThreatObserver {
	}
	
	/**
	 * This adds no methods beyond ThreatManager.ActionResultListener.
	 */
	public static interface ActionResultListener extends ThreatManager.ActionResultListener{
	}
	
	/**
	 * Pairs an action with the priority used by addAction, where higher values run first. Both
	 * fields are final, so changing a priority means removing the holder and adding a new one.
	 * equals is not overridden, so keep the same instance for removeAction.
	 */
	public static class ActionHolder {
		public final Action action;
		public final int priority;
		public ActionHolder(Action a, int p) {
			action = a;
			priority = p;
		}
	}
	
	/**
	 * This adds no methods. Filters are removed by name through removeThreatFilter, so each
	 * registered filter needs a distinct name.
	 */
	public static interface ThreatFilter extends com.zenrivio.dsf.threat.ThreatFilter {		
	}
	
	/**
	 * Reports a clean path to ThreatMgr.
	 * If the previously pushed a threat about this path by using <code>processThreat</code> method, ThreatMgr would report the threat has been vanished by the listener. 
	 * @param path the clean path.
	 * @param engineMask the scan engines that are used
	 */
	void reportClean(String path, int engineMask);
	
	/**
	 * Check the clean state. 
	 * @param threat the threat to be checked.
	 * @return true if the previous threat is vanished.
	 */
	boolean checkVanished(Threat threat);
	
	/**
	 * Gets the threat detected on an object (could be a file, package name and property-pair).
	 * @param path the path of the object which had threat.
	 * @return infection from a recognized object
	 */
	Threat getThreat(String path);
	
	/**
	 * Gets the threats in an object (including compressed file in it).
	 * @param path the path of the object which has threat.
	 * @return list of infections in the object
	 */
	List<Threat> getThreatInObject(String path);

	/**
	 * Indicates if an object has be recognized as an infection.
	 * @return true if the object has threat.
	 */
	boolean isInfected(String path);

	/**
	 * Iterates all the infections in threat cache.
	 * @return infections in threat cache.
	 */
	List<Threat> getAllThreatList();

	/**
	 * Indicates if the reputation represents a threat.
	 * @param rep the reputation to be determined.
	 * @return true if the reputation represents a threat.
	 */
	boolean isReputationInfected(BaseReputation rep);

	/**
	 * Indicates if the reputation represents a suspicious app.
	 * @param rep the reputation to be determined.
	 * @return true if the reputation represents a suspicious app.
	 */
	boolean isReputationSuspicious(BaseReputation rep);
	
	/**
	 * Indicates if the reputation represents a clean object.
	 * @param rep the reputation to be determined.
	 * @return true if the reputation represents a clean object.
	 */
	boolean isReputationClean(BaseReputation rep);

	/**
	 * Removes all threats.
	 * NOTE: This method might take some time.
	 */
	void clearData();

	/**
	 * Adds a threat to ThreatMgr.
	 * @param threat the threat to be added.
	 * @return true if the threat is added.
	 */
	boolean addThreat(Threat threat);
	
	/**
	 * Pushes a threat to be handled by the registered actions and reports the outcome to the
	 * listener. A threat pushed here is the one reportClean later reports as vanished when its
	 * path is reported clean.
	 */
	void processThreat(String delivery, Threat threat, Object data, ActionResultListener listener);

	/**
	 *  Adds a threat to ThreatMgr.
	 */
	boolean processExternalObj(String path, String threatName, Object data);
	
	/**
	 * Adds an infected object to ThreatMgr, and process it based on the policy.
	 * @param path the path of the infected object.
	 * @param threatName the name of the threat.
	 * @param data the data which should be delivered to the plugin.
	 * @param listener the listener of the action result.
	 */
	void processInfectedObj(String path, String threatName, Object data, ActionResultListener listener);

	/**
	 * Adds an external threat to ThreatMgr, and process it based on the policy.
	 * @param path the path of the object which had threat.
	 * @param infected the infected object detected by scanners.
	 * @param data the data which should be delivered to the plugin.
	 * @return true if a threat is attached to threat cache
	 */
	boolean processExternalObj(String path, InfectedObj infected, Object data, boolean trusted);

	/**
	 * Gets path list of all infected objects.
	 * @return infected object list.
	 */
	List<String> getAllInfectedObjList();

	/**
	 * Gets the count of all infected objects.
	 * @return infected object count.
	 */
	int getInfectedObjCount();

	/**
	 * Register a listener on Threat Change.
	 * @param o the listener object
	 */
	void registerThreatChangeObserver(ThreatObserver o);

	/**
	 * Unregister a previous registered ThreatChangeListener
	 * @param o the listener object previous registered.
	 */
	void unregisterThreatChangeObserver(ThreatObserver o);
	
	/**
	 * Add a filter to prevent specific threats from being cached.
	 * <p>If the filter is set, only the threats which match the filter would be added into ThreatManager.<p>
	 * @param filter the filter.
	 */
	void addThreatFilter(ThreatFilter filter);
	
	/**
	 * remove the specific filter 
	 * @param filterName the name of the filter
	 */
	void removeThreatFilter(String filterName);
	
	/**
	 * Registers an action with a priority. 
	 * Higher priority goes first than that of lower.
	 * @param actionHolder the action holder.
	 */
	void addAction(ActionHolder actionHolder);
	
	/**
	 * remove the action from ThreatMgr
	 * @param actionHolder the action holder.
	 */
	void removeAction(ActionHolder actionHolder);
}
