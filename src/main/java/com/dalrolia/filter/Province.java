package com.dalrolia.filter;

public class Province {
	public int id;
	/** Starts empty, so a Province that was not found still joins into a name. */
	public String name = "";
	/**
	 * Defaults to false, so a new Province starts unselected.
	 */
	public boolean isSelect;
}
