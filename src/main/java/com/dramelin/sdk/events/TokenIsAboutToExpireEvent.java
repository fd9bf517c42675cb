/*
 * An event with no typed getter; its details stay readable through getDetails().
 */
package com.dramelin.sdk.events;

public class TokenIsAboutToExpireEvent extends SDKEvent {
}
