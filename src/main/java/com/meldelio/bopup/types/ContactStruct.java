package com.meldelio.bopup.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A struct containing information about a single contact.
 */
public class ContactStruct
				implements Parcelable {
	/**
	 * Declaration:
	 * <ul>
	 * <li>{@linkplain Constants#AccountFieldFlag_Account
	 * AccountFieldFlag_Account}</li> <li>
	 * {@linkplain Constants#AccountFieldFlag_FirstName
	 * AccountFieldFlag_FirstName}</li> <li>
	 * {@linkplain Constants#AccountFieldFlag_LastName
	 * AccountFieldFlag_LastName}</li> <li>
	 * {@linkplain Constants#AccountFieldFlag_Title
	 * AccountFieldFlag_Title}</li> <li>
	 * {@linkplain Constants#AccountFieldFlag_Department
	 * AccountFieldFlag_Department}</li> <li>
	 * {@linkplain Constants#AccountFieldFlag_Description
	 * AccountFieldFlag_Description}</li>
	 * </ul>
	 */
	public long			flags;

	/**
	 * ID of the organization unit where this contact resides.
	 */
	public long			ouId;

	/**
	 * One of the values: <DIV class="pin">PresenceStatus</DIV>
	 */
	public PresenceStatus	status;

	/**
	 * Contact's account name.
	 */
	public String		account;

	/**
	 * Contact's first name.
	 */
	public String			firstName;

	/**
	 * Contact's last name.
	 */
	public String			lastName;

	public ContactStruct() {
		super();
	}

	/**
	 * flags and ouId stay 0 with this constructor.
	 */
	public ContactStruct(PresenceStatus status, String account, String firstName,
					String lastName) {
		this.status = status;
		this.account = account;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. status travels as an
	 * ordinal, so reordering PresenceStatus changes what parceled values mean, and an index
	 * outside the enum throws.
	 */
	private ContactStruct(Parcel in) {
		this.flags = in.readLong();
		this.ouId = in.readLong();
		this.status = PresenceStatus.values()[in.readInt()];
		this.account = in.readString();
		this.firstName = in.readString();
		this.lastName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.flags);
		dest.writeLong(this.ouId);
		// status must not be null here, or ordinal() throws.
		dest.writeInt(this.status.ordinal());
		dest.writeString(this.account);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
	}

	public static final Parcelable.Creator<ContactStruct>	CREATOR	= new Parcelable.Creator<ContactStruct>() {
																@Override
																public ContactStruct createFromParcel(
																				Parcel in) {
																	return new ContactStruct(in);
																}

																@Override
																public ContactStruct[] newArray(
																				int size) {
																	return new ContactStruct[size];
																}
															};
}
