package com.zenrivio.utils;

/**
 * An item of the issue lists (an app's data, a found threat).
 */
public interface AppDataItem {
}
