/*
 * Pairs a color's display name with its value, both as strings.
 */
package com.dalrolia.carsource.select;

public class CarColor {
	
	public String name;
	public String value;

}
