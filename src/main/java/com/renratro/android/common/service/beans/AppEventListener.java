package com.renratro.android.common.service.beans;

/**
 * Bean of the service that catalogs app installs and removals and fetches their ratings; the
 * program registers its implementation class.
 */
public interface AppEventListener
{
}
