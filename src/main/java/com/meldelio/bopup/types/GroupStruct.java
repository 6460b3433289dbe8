package com.meldelio.bopup.types;

/**
 * A struct that defines information about your functional group.
 */
public class GroupStruct {
	/**
	 * Group flags.
	 */
	public long	flags;

	/**
	 * Group permissions.
	 */
	public byte	permissions;

	/**
	 * Unique name of the functional group.
	 */
	public String	group;

	/**
	 * Functional description of the group.
	 */
	public String	description;

	public GroupStruct() {
	}

	/**
	 * flags stays 0. permissions is a signed byte, so values above 127 read back negative.
	 */
	public GroupStruct(byte permissions, String group, String description) {
		this.permissions = permissions;
		this.group = group;
		this.description = description;
	}
}
