package com.zenrivio.fragment.toolkit;

/**
 * A fragment told when its activity pops the back stack.
 */
public interface PopBackStackListener {
    void onPopBackStack();
}
