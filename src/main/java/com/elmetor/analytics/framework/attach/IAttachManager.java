package com.elmetor.analytics.framework.attach;

import java.util.Map;

/**
 * Attaches the metadata of every hit.
 */
public interface IAttachManager {
    Map<String, String> attachData(Map<String, String> data);
}
