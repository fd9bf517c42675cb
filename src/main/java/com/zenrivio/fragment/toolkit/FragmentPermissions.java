package com.zenrivio.fragment.toolkit;

/**
 * A fragment known by its name within its group.
 */
public interface FragmentPermissions {
    String getName();
}
