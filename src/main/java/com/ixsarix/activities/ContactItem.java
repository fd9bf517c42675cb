package com.ixsarix.activities;

/**
 * A contact's name and one of its numbers, as a row of the contact picker, and whether the user
 * checked it.
 */
public class ContactItem {
	private final String name;
	private final String number;
	private boolean checked;

	public ContactItem(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
