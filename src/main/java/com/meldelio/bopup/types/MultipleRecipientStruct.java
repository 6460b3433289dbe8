package com.meldelio.bopup.types;

/**
 * A struct containing information about one of multiple recipients.
 */
public class MultipleRecipientStruct {
	/**
	 * Message recipient type. One of the values:
	 * <DIV class="pin">MessageType</DIV>
	 */
	public MessageType	type;
	/**
	 * User's account name, functional or news group.
	 */
	public String		recipient;

	public MultipleRecipientStruct() {
		super();
	}

	/**
	 * type is stored as given, null included.
	 */
	public MultipleRecipientStruct(MessageType type, String recipient) {
		this.type = type;
		this.recipient = recipient;
	}
}
