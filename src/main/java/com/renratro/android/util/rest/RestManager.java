package com.renratro.android.util.rest;

/**
 * Gives the base URL of each server gateway that the program talks to.
 */
public interface RestManager
{
    String getUrl(Gateway gateway);
}
