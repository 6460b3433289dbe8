package com.meldelio.bopup.types;

/**
 * A struct containing information about a contact's status.
 */
public class StatusStruct {
	/**
	 *  A new status.
	 * One of the values: <DIV class="pin">PresenceStatus</DIV>
	 */
	public PresenceStatus	status;

	/**
	 * User's account name.
	 */
	public String		account;

	/**
	 *  User's text status.
	 */
	public String		statusText;

	public StatusStruct() {
	}

	/**
	 * statusText is stored as given and may be null.
	 */
	public StatusStruct(PresenceStatus status, String account, String statusText) {
		this.status = status;
		this.account = account;
		this.statusText = statusText;
	}
}
