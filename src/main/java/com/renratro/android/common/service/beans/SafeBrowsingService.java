package com.renratro.android.common.service.beans;

/**
 * Key of the safe browsing service that the exchange turns on or off.
 */
public interface SafeBrowsingService
{
}
