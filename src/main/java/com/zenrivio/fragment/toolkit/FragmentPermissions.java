package com.zenrivio.fragment.toolkit;

/**
 * A named fragment and the permissions that it needs.
 */
public interface FragmentPermissions {
    String getName();

    String[] getPermissions();
}
