/*
 * Holds one car record as three levels of string fields prefixed L1, L2 and L3, plus update and
 * insert times and a car type code and name.
 */
package com.dalrolia.carsource.select;

public class CarInfo {

	
	public String id;
	public String L1Title;
	public String L1Content1;
	public String L1Content2;
	
	public String L2Title;
	public String L2Content1;
	public String L2Content2;
	public String L2CarColors;
	public String L2InsideColors;
	public String L2ImgUrl;
	
	public String L3Title;
	public String L3Content1;
	public String L3Content2;
	public String L3OfficialPrice;
	
	public String FUpdatetime;
	public String FInserttime;
	public String CarType;
	public String CarTypeName;
	
	
	/**
	 * Lists every field by name, but the text starts with CarData, not the class name, so searches
	 * of the log output must use that prefix.
	 */
	@Override
	public String toString() {
		return "CarData [id=" + id + ", L1Title=" + L1Title + ", L1Content1="
				+ L1Content1 + ", L1Content2=" + L1Content2 + ", L2Title="
				+ L2Title + ", L2Content1=" + L2Content1 + ", L2Content2="
				+ L2Content2 + ", L2CarColors=" + L2CarColors
				+ ", L2InsideColors=" + L2InsideColors + ", L2ImgUrl="
				+ L2ImgUrl + ", L3Title=" + L3Title + ", L3Content1="
				+ L3Content1 + ", L3Content2=" + L3Content2
				+ ", L3OfficialPrice=" + L3OfficialPrice + ", FUpdatetime="
				+ FUpdatetime + ", FInserttime=" + FInserttime + ", CarType="
				+ CarType + ", CarTypeName=" + CarTypeName + "]";
	} 
	
	
	

}
