/*
 * Carries a typing notice, made of a flag word and a recipient account name, and lets it be passed
 * as an Android Parcel. writeToParcel flattens the two fields, and CREATOR rebuilds them through
 * the private Parcel constructor, so both sides must keep the same field order.
 */
package com.meldelio.bopup.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A struct that notifies the other user that you are typing a message.
 */
public class MessageTypingEventStruct
				implements Parcelable {
	/**
	 * Event flags.
	 */
	public long		flags;

	/**
	 * Recipient's account name.
	 */
	public String	recipient;

	public MessageTypingEventStruct() {
	}

	public MessageTypingEventStruct(long flags, String recipient) {
		this.flags = flags;
		this.recipient = recipient;
	}

	/**
	 * Reads the values back in the order writeToParcel wrote them, the long first and then the
	 * string. Swapping either side would misread the data.
	 */
	private MessageTypingEventStruct(Parcel in) {
		this.flags = in.readLong();
		this.recipient = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.flags);
		dest.writeString(this.recipient);
	}

	public static final Parcelable.Creator<MessageTypingEventStruct>	CREATOR	= new Parcelable.Creator<MessageTypingEventStruct>() {
																					@Override
																					public MessageTypingEventStruct createFromParcel(
																									Parcel in) {
																						return new MessageTypingEventStruct(
																										in);
																					}

																					@Override
																					public MessageTypingEventStruct[] newArray(
																									int size) {
																						return new MessageTypingEventStruct[size];
																					}
																				};
}
