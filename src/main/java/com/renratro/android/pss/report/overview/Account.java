/*
 * Serializable copy of an Android account that keeps only its type string.
 */
package com.renratro.android.pss.report.overview;

import java.io.Serializable;

public class Account implements Serializable
{
	public String Type;
	
	public Account(android.accounts.Account account) {
		this.Type = account.type;
	}
}
