package com.meldelio.bopup.types;

/**
 * A struct containing various groups of information about your contact
 * list.
 */
public class ContactListStruct {
	/**
	 * Declaration:
	 * <ul>
	 * <li>{@linkplain Constants#ContactListFlag_Structured
	 * ContactListFlag_Structured}.</li> <li>
	 * {@linkplain Constants#ContactListFlag_CollapsedOU
	 * ContactListFlag_CollapsedOU}.</li> <li>
	 * {@linkplain Constants#ContactListFlag_Locked
	 * ContactListFlag_Locked}</li> <li>
	 * {@linkplain Constants#ContactListFlag_OnlyKnown
	 * ContactListFlag_OnlyKnown}</li>
	 * </ul>
	 */
	public long	flags;
	/**
	 * Number of structured groups in the contact list.
	 */
	public short			ouCount;
	/**
	 * Number of contacts in the contact list.
	 */
	public short			contactsCount;

	public ContactListStruct() {

	}

	/**
	 * flags combine the ContactListFlag bits, e.g. Structured | Locked = 0x0005. Both counts are
	 * shorts, so they top out at 32767.
	 */
	public ContactListStruct(long flags, short ouCount, short contactsCount) {
		this.flags = flags;
		this.ouCount = ouCount;
		this.contactsCount = contactsCount;
	}
}
