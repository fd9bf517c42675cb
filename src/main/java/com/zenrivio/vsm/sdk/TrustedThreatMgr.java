package com.zenrivio.vsm.sdk;

import java.util.List;

/**
 * Main access point of trusted threat manager
 */
public interface TrustedThreatMgr {
	/**
	 * Interface to listener the change action of APP list.
	 */
	public interface OnTrustedChangeObserver {
		/**
		 * Fired when infection is added, deleted or reset.
		 */
		void onTrustedAppChange();
	}

	/**
	 * Trusted object holder
	 */
	public static class TrustedObject {
		/**
		 * These fields are public and mutable. delete and isTrusted look up by package name, so
		 * pkg must hold the package name even though the constructor parameter is called path.
		 */
		public String pkg;
		public String infection;
		
		/**
		 * The arguments map in order: path goes to pkg and threatid goes to infection.
		 */
		public TrustedObject(String path, String threatid) {
			pkg = path;
			infection = threatid;
		}
	}
	
	/**
	 * Add an app to trusted list. 
	 * @param pkg the trusted object of the application
	 * @return true if added to trusted cache
	 */
	boolean add(TrustedObject pkg);
	
	/**
	 * Delete an app from trusted list.
	 * @param pkg the package name of the application
	 * @return true if the app is deleted from the trusted cache.
	 */
	boolean delete(String pkg);
	
	/**
	 * Reset the trusted list, 
	 * It will remove all the entries.
	 */
	void clearData();
	
	/**
	 * Gets All the trusted apps,
	 * @return trusted apps as list
	 */
	List<TrustedObject> getAllTrusted();
	
	/**
	 * Checks if an App is trusted
	 * @param pkg the package name of the application
	 * @return true if the application has been trusted.
	 */
	boolean isTrusted(String pkg);
	
	/**
	 * Register <code>OnTrustedChangeObserver</code> observer
	 * @param observer trusted object change observer
	 */
	void registerTrustedChangeObserver(OnTrustedChangeObserver observer);
	
	/**
	 * Unregister <code>OnTrustedChangeObserver</code> observer 
	 * @param observer trusted object change observer
	 */
	void unregisterTrustedChangeObserver(OnTrustedChangeObserver observer);
}
