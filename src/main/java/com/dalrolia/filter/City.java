/*
 * Mutable city record; toString writes id, pid and name as a quoted fragment with a trailing
 * comma.
 */
package com.dalrolia.filter;

public class City {
	public int id;
	public int pid;
	public String name = "";
	public boolean isSelect;

	@Override
	public String toString() {
		return "{'id':'"+id+"', 'pid':'"+pid+"', 'name':'"+name+"'},";
	}

}
