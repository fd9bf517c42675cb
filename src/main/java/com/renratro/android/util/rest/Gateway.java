package com.renratro.android.util.rest;

/**
 * The servers that the program talks to.
 */
public enum Gateway
{
    API
}
