/*
 * Holds a verified vendor id and licence as an immutable value that is equal by both fields.
 */
package com.zenrivio.mdm.auth;

/**
 * A vendor key that MdmAuthServer has verified: the vendor's id and the licence it was issued.
 */
public class MdmPlainVendorKey {
    public final String mVendorId;
    public final String mVendorLicense;

    public MdmPlainVendorKey(String vendorId, String vendorLicense) {
        mVendorId = vendorId;
        mVendorLicense = vendorLicense;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MdmPlainVendorKey)) {
            return false;
        }
        MdmPlainVendorKey other = (MdmPlainVendorKey) o;
        return mVendorId.equals(other.mVendorId) && mVendorLicense.equals(other.mVendorLicense);
    }

    @Override
    public int hashCode() {
        // Combines both fields, matching equals, so keys that differ only in licence usually hash
        // apart.
        return mVendorId.hashCode() * 31 + mVendorLicense.hashCode();
    }

    @Override
    public String toString() {
        // Only the vendor id is shown; the licence is left out of the text.
        return "MdmPlainVendorKey{" + mVendorId + "}";
    }
}
