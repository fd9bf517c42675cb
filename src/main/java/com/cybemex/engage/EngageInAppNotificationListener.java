/*
 * Callback that receives an in-app notification action and returns a boolean.
 */
package com.cybemex.engage;

public interface EngageInAppNotificationListener
{
	boolean onReceive(final EngageNotificationAction action);
}
