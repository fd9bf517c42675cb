/*
 * Holds the common serializable record of a detected threat: its path, scan-engine threat name,
 * root file hash, file descriptor and detection time. Subclasses supply the system identifier and
 * set the whitelist hash.
 */
package com.renratro.android.security.model;

import java.io.Serializable;

public abstract class Threat implements Serializable, Comparable<Threat>
{
    // The path through which this file was first added to the system.
    protected String path;

    // Name of the threat from the scan engine.
    protected String threatName;

    // File entry name that identifies the root threat.
    protected String rootFileHash;

    // Hash of the threat detected for later whitelisting.
    protected String whitelistHash;

    protected String fileDescriptor;

    protected long timeDetected;

    protected boolean isApk;

    /**
     * Path, descriptor and signature value are required, and a null for any of them throws
     * IllegalArgumentException. The root file may be null, and whitelistHash stays null unless a
     * subclass sets it.
     */
    public Threat(String path, String fd, String rootFile, String signatureValue)
    {
        if (signatureValue == null)
            throw new IllegalArgumentException(
                    "SignatureValue must not be null when a Threat object is constructed.");
        if (fd == null)
            throw new IllegalArgumentException("FileDescriptor must not be null when a Threat object is constructed.");
        if (path == null)
            throw new IllegalArgumentException(
                    "PathToThreat must not be null when a Threat object is constructed.");

        this.path = path;
        fileDescriptor = fd;
        rootFileHash = rootFile;
        threatName = signatureValue;
        // The detection time is taken at construction, in epoch milliseconds.
        timeDetected = System.currentTimeMillis();
    }

    public String getWhitelistHash()
    {
        return whitelistHash;
    }

    public String getScanItemHash()
    {
        return rootFileHash;
    }

    public String getThreatName()
    {
        return threatName;
    }

    public long getTimeDetected()
    {
        return timeDetected;
    }

    public abstract String getSystemIdentifier();

    public String getFileDescriptor()
    {
        return fileDescriptor;
    }

    /**
     * Returns the same stored path as getPath.
     */
    public String getOriginalPath()
    {
        return path;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * This no-argument constructor skips all validation and leaves every field at its default.
     */
    protected Threat()
    {
    }

    @Override
    public int compareTo(Threat arg0)
    {
        return 0;
    }
}
