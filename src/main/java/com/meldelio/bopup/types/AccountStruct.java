package com.meldelio.bopup.types;

/**
 * A struct representing account information.
 */
public class AccountStruct {
	/**
	 * Indicates that the account is active; false if it's disabled.
	 */
	public boolean	isActive;

	/**
	 * User's account name.
	 */
	public String	account;

	/**
	 * Used field flags. <br>
	 * Declaration:
	 * <ul>
	 * <li>{@link Constants#AccountFieldFlag_Account
	 * AccountFieldFlag_Account}</li>
	 * <li>{@link Constants#AccountFieldFlag_FirstName
	 * AccountFieldFlag_FirstName}</li>
	 * <li>{@link Constants#AccountFieldFlag_LastName
	 * AccountFieldFlag_LastName}</li>
	 * <li>{@link Constants#AccountFieldFlag_Title
	 * AccountFieldFlag_Title}</li>
	 * <li>{@link Constants#AccountFieldFlag_Department
	 * AccountFieldFlag_Department}</li>
	 * <li>{@link Constants#AccountFieldFlag_Description
	 * AccountFieldFlag_Description}</li>
	 * <li>{@link Constants#AccountFieldFlag_Notes
	 * AccountFieldFlag_Notes}</li>
	 * <li>{@link Constants#AccountFieldFlag_Email
	 * AccountFieldFlag_Email}</li>
	 * <li>{@link Constants#AccountFieldFlag_Phone
	 * AccountFieldFlag_Phone}</li>
	 * <li>{@link Constants#AccountFieldFlag_WWW AccountFieldFlag_WWW}</li>
	 * </ul>
	 */
	public long	modifiedFieldFlags;

	/**
	 * Contact's first name.
	 */
	public String	firstName;

	/**
	 * Contact's last name.
	 */
	public String	lastName;

	/**
	 * Contact's title.
	 */
	public String	title;

	/**
	 * Contact's department.
	 */
	public String	department;

	/**
	 * Functional description of contact's account.
	 */
	public String	description;

	/**
	 * Contact's notes.
	 */
	public String	notes;

	/**
	 * Contact's e-mail address.
	 */
	public String	email;

	/**
	 * Contact's phone number.
	 */
	public String	phone;

	/**
	 * Contact's WWW.
	 */
	public String	www;

	/**
	 * Strings stay null, isActive stays false and modifiedFieldFlags stays 0.
	 */
	public AccountStruct() {
	}

	/**
	 * modifiedFieldFlags stays 0, so no field is marked as present. The flags are separate bits to
	 * be combined with OR, e.g. Account | Email = 0x0002 | 0x0400 = 0x0402.
	 */
	public AccountStruct(boolean isActive, String account) {
		this.isActive = isActive;
		this.account = account;
	}
}
