package com.zenrivio.egcard;

/**
 * The framework's "EgCard" service: the card listener kept for each engagement name.
 */
public interface EgCardRegistry {
    EgCardListener getListener(String engageName);
}
