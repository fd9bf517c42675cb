/*
 * Enum of notification kinds, each carrying the int code that getValue() returns.
 */
package com.zenrivio.verizon.analytics;

public enum NotificationType {

	GRACE_PERIOD(100);
	
	private int value;

    NotificationType(int value) {
		this.value = value;
	}
    
    public int getValue() {
        return value;
    }
}
