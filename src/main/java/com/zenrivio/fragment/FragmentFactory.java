/*
 * Builds a fragment from a class name by loading it with the context's class loader and calling
 * its public no-argument constructor, then wraps it in a FragmentRef; create forwards to
 * instantiate.
 */
package com.zenrivio.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Creates a fragment from its class name.
 */
public final class FragmentFactory {
    private FragmentFactory() {
    }

    public static FragmentRef instantiate(Context context, String className) {
        try {
            Class<?> clazz = Class.forName(className, true, context.getClassLoader());
            return new FragmentRef((Fragment) clazz.getConstructor().newInstance());
        } catch (Exception e) {
            // Reflection errors and the ClassCastException from a class that is not a Fragment all
            // end here, rethrown unchecked with the class name.
            throw new IllegalStateException("Cannot instantiate fragment " + className, e);
        }
    }

    public static FragmentRef create(Context context, String className) {
        return instantiate(context, className);
    }
}
