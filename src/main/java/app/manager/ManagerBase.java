/*
 * Keeps one static enabled flag shared by all subclasses and calls onDisabled each time it is set
 * false.
 */
package app.manager;

public abstract class ManagerBase {
	
	protected static boolean enabled;

	protected void setEnabled(boolean enable) {
		enabled = enable;
		if (enable == false) {
			onDisabled();
		}
	}
	
	protected boolean isEnabled() {
		return enabled;
	}

	protected abstract void onDisabled();
}
