/*
 * Pairs an image's upload flag with its remote path.
 */
package com.dalrolia.carsource.entity;

public class ImageEntity {
	
	
	public boolean uploaded;
	public String remotePath;
}
