package com.meldelio.bopup.types;

/**
 * Indicates method of authentication used to log on to a server.
 */
public enum AuthenticationMode {
	/**
	 * Simple authentication.
	 */
	Simple,
	/**
	 * Windows authentication.
	 */
	Windows,
	/**
	 * User password.
	 */
	Password
}
