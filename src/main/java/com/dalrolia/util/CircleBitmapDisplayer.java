package com.dalrolia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows a loaded picture cut to a circle (the middle of the picture, as wide as its shorter side),
 * as for avatars.
 */
public class CircleBitmapDisplayer implements BitmapDisplayer {

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageBitmap(toCircle(bitmap));
	}

	private static Bitmap toCircle(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circle);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// The shift puts the centred size x size square at the output's origin. For example, a
		// 400x300 source gives size 300 and a shift of (-50, 0).
		canvas.translate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		paint.setShader(shader);
		float r = size / 2f;
		// The circle is drawn in source coordinates. After the shift, the source centre lands at
		// the output centre, with a radius of half the shorter side.
		canvas.drawCircle(source.getWidth() / 2f, source.getHeight() / 2f, r, paint);
		return circle;
	}
}
