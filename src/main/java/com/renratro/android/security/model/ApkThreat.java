/*
 * Represents a threat found in an installed application package, identified by its package name.
 */
package com.renratro.android.security.model;

import com.renratro.android.util.util.HashUtil;

public class ApkThreat extends Threat
{
    protected String packageName;

    public ApkThreat(String name, String fileDescriptor, String initHash, String scanResultName, String pkgName)
    {
        super(name, fileDescriptor, initHash, scanResultName);
        if(pkgName == null)
            throw new IllegalArgumentException("Package name cannot be null during ApkThreat instantiation.");
        packageName = pkgName;
        // The whitelist hash is computed from the package name's bytes in the platform default
        // charset, so the same package always gives the same hash.
        whitelistHash = HashUtil.hash(pkgName.getBytes());
    }
    
    @Override
    public String getSystemIdentifier()
    {
        // We use the package name as the unique identifier.
        return packageName;
    }

    public String getPackageName()
    {
        return packageName;
    }
    
    
    
}
