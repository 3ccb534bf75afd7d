/*
 * Serializable import type with a numeric id and a name.
 */
package com.dalrolia.carsource.select;

import java.io.Serializable;

public class ImportType implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public int id;
	public String name;

}
