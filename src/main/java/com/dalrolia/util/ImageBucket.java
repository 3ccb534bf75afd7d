/*
 * Plain holder for a named group of image items and their count.
 */
package com.dalrolia.util;

import com.dalrolia.selectphoto.ImageItem;

import java.util.List;

public class ImageBucket {
	/**
	 * Starts at zero; nothing here keeps it equal to imageList's size.
	 */
	public int count = 0;

	public String bucketName;

	public List<ImageItem> imageList;
}
