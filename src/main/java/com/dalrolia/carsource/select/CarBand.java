/*
 * Serializable brand entry with id, display name, sort letters and a URL.
 */
package com.dalrolia.carsource.select;

import java.io.Serializable;

public class CarBand implements Serializable {


	public int id;
	
	public String name;
	
	
	public String sortLetters; 
	public String url; 
}
