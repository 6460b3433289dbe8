package com.meldelio.bopup.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A struct used to send a text message between clients.
 */
public class MessageStruct
				implements Parcelable {
	/**
	 * Message ID.
	 */
	public String		key;

	/**
	 * Message send mode.<br> One of the values:
	 * <DIV class="pin">MessageType</DIV>
	 */
	public MessageType	type;

	/**
	 * Additional message properties. Declaration:
	 * <ul>
	 * <li>{@linkplain Constants#MessageFlag_Urgent MessageFlag_Urgent}.</li> <li>
	 * {@linkplain Constants#MessageFlag_AsOffline
	 * MessageFlag_AsOffline}.</li> <li>
	 * {@linkplain Constants#MessageFlag_Confirmation
	 * MessageFlag_Confirmation}</li>
	 * </ul>
	 */
	public long			flags;

	/**
	 * Sender's account name.
	 */
	public String		sender;

	/**
	 * Sender's first name.
	 */
	public String		senderFirstName;

	/**
	 * Sender's last name.
	 */
	public String		senderLastName;

	/**
	 * Logical name of the target recipient:<br> user, functional group or
	 * news group.
	 */
	public String		recipient;

	/**
	 * Name belonging to the message type.
	 */
	public String		typeName;

	/**
	 * Communication text.
	 */
	public String		message;

	/**
	 * Message font.
	 */
	public String		font;

	/**
	 * Font height.
	 */
	public short		textSize;

	/**
	 * Body's style. Declaration:
	 * <ul>
	 * <li>{@linkplain Constants#TextStyle_Bold TextStyle_Bold}</li>
	 * <li>{@linkplain Constants#TextStyle_Italic TextStyle_Italic}</li>
	 * </ul>
	 */
	public long			textStyle;

	/**
	 * Text colour.
	 */
	public long			textColor;

	/**
	 * Original send date for offline messages.
	 */
	public String		originalDate;

	/**
	 * No defaults are set. The MessageText_Default values in Constants are not applied here, and
	 * type stays null.
	 */
	public MessageStruct() {
		super();
	}

	/**
	 * Reads must follow the write order in writeToParcel field for field. type is rebuilt from its
	 * ordinal, so the MessageType constants must keep their order.
	 */
	private MessageStruct(Parcel in) {
		this.key = in.readString();
		this.type = MessageType.values()[in.readInt()];
		this.flags = in.readLong();
		this.sender = in.readString();
		this.senderFirstName = in.readString();
		this.senderLastName = in.readString();
		this.recipient = in.readString();
		this.typeName = in.readString();
		this.message = in.readString();
		this.font = in.readString();
		// textSize is written as an int and narrowed back to a short. Negative heights round-trip,
		// e.g. -13 is written as the int -13 and read back as the short -13.
		this.textSize = (short)in.readInt();
		this.textStyle = in.readLong();
		this.textColor = in.readLong();
		this.originalDate = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.key);
		// type must be set before parceling, or ordinal() throws.
		dest.writeInt(this.type.ordinal());
		dest.writeLong(this.flags);
		dest.writeString(this.sender);
		dest.writeString(this.senderFirstName);
		dest.writeString(this.senderLastName);
		dest.writeString(this.recipient);
		dest.writeString(this.typeName);
		dest.writeString(this.message);
		dest.writeString(this.font);
		dest.writeInt(this.textSize);
		dest.writeLong(this.textStyle);
		dest.writeLong(this.textColor);
		dest.writeString(this.originalDate);
	}

	public static final Parcelable.Creator<MessageStruct>	CREATOR	= new Parcelable.Creator<MessageStruct>() {
																	@Override
																	public MessageStruct createFromParcel(
																					Parcel in) {
																		return new MessageStruct(in);
																	}

																	@Override
																	public MessageStruct[] newArray(
																					int size) {
																		return new MessageStruct[size];
																	}
																};
}
