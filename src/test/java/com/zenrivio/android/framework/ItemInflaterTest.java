/*
 * Checks that the item inflater builds an object from a class name through its Context-only
 * constructor, passing the context the inflater was made with. It also checks that an unknown
 * class name gives null instead of an exception.
 */
package com.zenrivio.android.framework;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ItemInflaterTest {

    /**
     * Public and static with a public constructor, so it can be created by name.
     */
    public static class ContextOnly {
        final Context context;

        public ContextOnly(Context context) {
            this.context = context;
        }
    }

    @Test
    public void anItemIsBuiltThroughTheConstructorItHasAndAMissingClassIsSkipped() {
        Context app = RuntimeEnvironment.getApplication();
        ItemInflater inflater = new ItemInflater(app);
        Object item = inflater.createItem(ContextOnly.class.getName(), null);
        assertTrue(item instanceof ContextOnly);
        assertSame(app, ((ContextOnly) item).context);
        assertNull(inflater.createItem("com.zenrivio.no.such.Component", null));
    }
}
