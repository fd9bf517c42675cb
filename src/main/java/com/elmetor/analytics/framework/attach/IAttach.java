package com.elmetor.analytics.framework.attach;

import java.util.Map;

/**
 * Adds metadata to the fields of a hit.
 */
public interface IAttach {
    Map<String, String> attachData(Map<String, String> data);
}
