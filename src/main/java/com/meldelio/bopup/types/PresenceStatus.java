package com.meldelio.bopup.types;

/**
 * A contact's status.
 */
public enum PresenceStatus {
	/**
	 * User signed on to messenger.
	 */
	Online,
	/**
	 * User signed off from messenger.
	 */
	Offline,
	/**
	 * User is possibly unavailable.
	 */
	Away
}
