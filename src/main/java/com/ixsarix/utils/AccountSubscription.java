package com.ixsarix.utils;

/**
 * The kinds of account subscription, as bits of the account's subscription value.
 */
public enum AccountSubscription {
	EFlex(1);

	private final int mask;

	AccountSubscription(int mask) {
		this.mask = mask;
	}

	/** The account's subscription value includes this kind. */
	public boolean isSubscriptionAvailable(int accountSubscription) {
		return (accountSubscription & mask) == mask;
	}
}
