/*
 * Describes one group notification, holding permissions, flags, name, description and previous
 * name, and makes it an Android Parcelable. writeToParcel writes the five fields in a fixed order,
 * and CREATOR hands the Parcel to the private constructor, which reads them back in that same
 * order. The two lists must change together.
 */
package com.meldelio.bopup.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A struct containing information about single group.
 */
public class NotifyGroupStruct
				implements Parcelable {
	/**
	 * Group permissions for the current user.
	 */
	public byte	permissions;

	/**
	 * Group flags.
	 */
	public long	flags;

	/**
	 * Unique name of the functional group.
	 */
	public String	group;

	/**
	 * Functional description of the group.
	 */
	public String	description;

	/**
	 * Old group's name.
	 */
	public String	oldGroup;

	public NotifyGroupStruct() {
		super();
	}

	/**
	 * The order is a byte, a long, then three strings, matching writeToParcel field for field.
	 */
	private NotifyGroupStruct(Parcel in) {
		this.permissions = in.readByte();
		this.flags = in.readLong();
		this.group = in.readString();
		this.description = in.readString();
		this.oldGroup = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(this.permissions);
		// this.flags is the group field; the method's own flags argument is not written.
		dest.writeLong(this.flags);
		dest.writeString(this.group);
		dest.writeString(this.description);
		dest.writeString(this.oldGroup);
	}

	public static final Parcelable.Creator<NotifyGroupStruct>	CREATOR	= new Parcelable.Creator<NotifyGroupStruct>() {
																			@Override
																			public NotifyGroupStruct createFromParcel(
																							Parcel in) {
																				return new NotifyGroupStruct(
																								in);
																			}

																			@Override
																			public NotifyGroupStruct[] newArray(
																							int size) {
																				return new NotifyGroupStruct[size];
																			}
																		};
}
