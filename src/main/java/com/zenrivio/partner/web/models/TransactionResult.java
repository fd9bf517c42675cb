package com.zenrivio.partner.web.models;

/**
 * A server answer that tells whether its transaction went through.
 */
public interface TransactionResult {
    boolean isTransactionSuccessful();
}
