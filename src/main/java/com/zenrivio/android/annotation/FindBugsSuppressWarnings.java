package com.zenrivio.android.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names static-analysis warnings that the annotated code accepts.
 */
@Retention(RetentionPolicy.CLASS)
public @interface FindBugsSuppressWarnings {
    String[] value();
}
