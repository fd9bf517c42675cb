/*
 * A logged-out event that adds no values beyond those of SDKEvent.
 */
package com.dramelin.sdk.events;

public class LoggedOutEvent extends SDKEvent {
}
