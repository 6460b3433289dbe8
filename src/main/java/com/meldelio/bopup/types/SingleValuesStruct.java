package com.meldelio.bopup.types;

/**
 * A struct holding a short value and two string values.
 */
public class SingleValuesStruct {
	/**
	 * With no constructor, the short starts at 0 and both strings start as null.
	 */
	public short	shortValue;
	public String	stringValue1;
	public String	stringValue2;
}
