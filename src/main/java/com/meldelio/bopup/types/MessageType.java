package com.meldelio.bopup.types;

/**
 * A type of message recipient.
 */
public enum MessageType {
	/**
	 * User.
	 */
	User,
	/**
	 * Functional group.
	 */
	Group,
	/**
	 * News group.
	 */
	News,

	/**
	 * Multiple recipients.
	 */
	Multiple
}
