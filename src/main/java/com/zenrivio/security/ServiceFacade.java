package com.zenrivio.security;

/**
 * A service that the app reaches by name through the framework.
 */
public interface ServiceFacade {
}
