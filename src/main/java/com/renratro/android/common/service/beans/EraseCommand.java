package com.renratro.android.common.service.beans;

/**
 * Key of the command service that carries out an erase left pending at boot.
 */
public interface EraseCommand
{
}
