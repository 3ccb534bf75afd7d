package com.dalrolia.selectphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One picture of the phone's picture store, as the album screens list it.
 */
public class ImageItem {

	/** Longest side of the bitmap that getBitmap decodes. */
	private static final int MAX_SIDE = 1280;

	/** The thumbnail file, or the picture itself when the phone has no thumbnail of it. */
	public String thumbnailPath;
	public String imagePath;
	private Bitmap bitmap;

	/**
	 * The picture, decoded once and scaled down by a power of two until its longest side is at
	 * most 1280 pixels; null if it cannot be decoded.
	 */
	public Bitmap getBitmap() {
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the picture's size and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			int sampleSize = 1;
			// Example: 4000×3000 gives 4000, then 2000, then 1000, which is at most 1280. The
			// sample size is 4, and the bitmap comes out 1000×750.
			while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
				sampleSize *= 2;
			}
			// New options, so inJustDecodeBounds is off for the real decode.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(imagePath, options);
		}
		return bitmap;
	}
}
