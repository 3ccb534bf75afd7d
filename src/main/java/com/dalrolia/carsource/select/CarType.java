/*
 * Serializable car type choice that is passed between screens in intent extras. FCarInfoID,
 * L1Content2 and L2Content1 start as the text "-1", so a fresh instance carries "-1" in them, not
 * null.
 */
package com.dalrolia.carsource.select;

import java.io.Serializable;

public class CarType implements Serializable{

	private static final long serialVersionUID = -550475281200693022L;

	
	
	public String FCarInfoID ="-1";
	public String FCarTypeName;
	public String FCarLogoAddr;
	public String L1Content2 = "-1";
	public String L2Content1 = "-1";

	public String name;
	public String color;
	public String insideColor;
	
	
	public String price;
	public boolean isimport;
	public String desc;

	public String seriesName;
	
	public boolean isFirst;
	public String group;
}
