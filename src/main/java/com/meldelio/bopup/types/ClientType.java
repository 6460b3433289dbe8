package com.meldelio.bopup.types;

/**
 * Indicates type of client.
 */
public enum ClientType {
	/**
	 * Full client.
	 */
	Full,
	/**
	 * One-way client.
	 */
	Oneway
}
