/*
 * Serializable holder for the OS version: SDK level, release string, codename and incremental
 * build.
 */
package com.renratro.android.pss.report.overview;

import java.io.Serializable;

public class OsVersion implements Serializable
{
	public int OsVersionSdk;
	public String OsVersionRelease;
	public String OsVersionCodename;
	public String OsVersionIncremental;
}
