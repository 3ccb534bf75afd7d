package com.dalrolia.util;

import com.dalrolia.selectphoto.ImageItem;

import java.util.ArrayList;

/**
 * The pictures picked in the album screens. The screen that opened the album reads them after the
 * album answers 520, and clears the list.
 */
public class Bimp {

	/**
	 * This list is shared by the whole process, so picks that are not cleared carry over to the
	 * next screen that reads it.
	 */
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
