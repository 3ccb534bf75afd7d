/*
 * Serializable series entry with id, URL, name, group, guide price and an isFirst flag.
 */
package com.dalrolia.carsource.select;

import java.io.Serializable;

public class CarSeries implements Serializable {

	public boolean isFirst;

	public String id;

	public String url;

	public String name;
	public String group;

	
	public String guidePrice;
	
}
