/*
 * Holds user details as string pairs in one Hashtable, with typed accessors for the email address
 * and name, which sit under fixed keys that get and put can also reach.
 */
package com.evdedex.mobile.android;

import java.util.Hashtable;

public class UserData {
	private Hashtable<String, String> values = new Hashtable<String, String>();
	
	private static final String LIO_EMAIL_ADDRESS = "lio_emailAddress";
	private static final String LIO_NAME = "lio_name";
	
	/**
	 * Hashtable rejects null, so a null name or value throws NullPointerException here, and a null
	 * name does the same in get.
	 */
	public void put(String name, String value) {
		values.put(name, value);
	}
	
	public String get(String name) {
		return values.get(name);
	}
	
	public String getEmailAddress() {
		return values.get(LIO_EMAIL_ADDRESS);
	}
	
	public void setEmailAddress(String value) {
		values.put(LIO_EMAIL_ADDRESS, value);
	}
	
	public String getName() {
		return values.get(LIO_NAME);
	}
	
	public void setName(String value) {
		values.put(LIO_NAME, value);
	}
}
