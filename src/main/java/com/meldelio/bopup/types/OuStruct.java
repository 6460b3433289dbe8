package com.meldelio.bopup.types;

/**
 * A struct containing information about a single organization unit in your
 * contact list.
 */
public class OuStruct {
	/**
	 * Organization unit flags.
	 */
	public long		flags;
	/**
	 * Unique ID of the organization unit group.
	 */
	public long		id;

	/**
	 * ID of the parent unit where this unit resides.
	 */
	public long		parentId;

	/**
	 * Unique name of the OU group.
	 */
	public String	ou;

	/**
	 * Functional description of the OU group.
	 */
	public String	description;

	public OuStruct() {
		super();
	}

	/**
	 * flags, id and parentId are all longs, so swapped arguments still compile.
	 */
	public OuStruct(long flags, long id, long parentId, String ou, String description) {
		this.flags = flags;
		this.id = id;
		this.parentId = parentId;
		this.ou = ou;
		this.description = description;
	}
}
