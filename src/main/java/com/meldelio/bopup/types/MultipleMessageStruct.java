package com.meldelio.bopup.types;

/**
 * A struct used to send a message to multiple recipients.
 */
public class MultipleMessageStruct {
	/**
	 * Message flags. For a combination of additional message
	 * properties, use bitwise sum:<br>
	 * <ul>
	 * <li>{@linkplain Constants#MessageFlag_Urgent MessageFlag_Urgent}</li>
	 * <li>{@linkplain Constants#MessageFlag_AsOffline
	 * MessageFlag_AsOffline}</li>
	 * <li>{@linkplain Constants#MessageFlag_Confirmation
	 * MessageFlag_Confirmation}</li>
	 * </ul>
	 */
	public long		flags;

	/**
	 * Sender's account name.
	 */
	public String	sender;

	/**
	 * Message ID.
	 */
	public String	key;

	/**
	 * Number of recipients.
	 */
	public byte	recipientsCount;

	/**
	 * Communication text.
	 */
	public String	message;

	/**
	 * Message font.
	 */
	public String	font;

	/**
	 * Font height.
	 */
	public short	textSize;

	/**
	 * Body's style.<br>
	 * For a combination of styles, use bitwise sum:<br>
	 * <ul>
	 * <li>{@linkplain Constants#TextStyle_Bold TextStyle_Bold}</li>
	 * <li>{@linkplain Constants#TextStyle_Italic TextStyle_Italic}</li>
	 * </ul>
	 */
	public long		textStyle;
	/**
	 * Text colour.
	 */
	public long		textColor;
}
