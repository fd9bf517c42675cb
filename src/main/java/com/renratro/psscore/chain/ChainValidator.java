package com.renratro.psscore.chain;

/**
 * A condition a batch must meet to be handled now (else it goes to the validator's fallback).
 */
public interface ChainValidator
{
    boolean isValid();
}
