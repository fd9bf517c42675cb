package app.manager;

/**
 * Interface for all applications to listen for app initialization events
 */
public interface InitializationListener {

	/**
	 * Called before initialization starts.
	 */
	void onInitializationBegin();
	
	/**
	 * Callback for initialization event
	 * @param classID initializer that just finished
	 * @param token additional information for the initializer
	 */
	void onEvent(String classID, Object token);
	
	/**
	 * Called when initialization completes.
	 */
	void onInitializationEnd();
}
