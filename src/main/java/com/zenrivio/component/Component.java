package com.zenrivio.component;

/**
 * An object that the framework creates from its XML list and hands on (services, builders).
 */
public interface Component {
}
