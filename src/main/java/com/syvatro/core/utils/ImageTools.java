package com.syvatro.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayInputStream;

public class ImageTools
{
	public static final Bitmap extractImageFromString(String iconAsString)
	{
		// No text (an icon whose image was never cached, e.g. DB_Icon) gives no bitmap, and the
		// caller loads the image another way.
		if (iconAsString == null)
			return null;
		// Everything up to the first comma is dropped, so a data-URI prefix is skipped; with no
		// comma, indexOf gives -1 and the whole string is decoded.
		byte[] iconData=Base64.decode(iconAsString.substring(iconAsString.indexOf(',')+1),Base64.DEFAULT);
		ByteArrayInputStream byteStream=new ByteArrayInputStream(iconData);
		// Returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeStream(byteStream);
	}

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size
	 * (1x1 when it has none) into a new bitmap. A null drawable gives null.
	 */
	public static final Bitmap drawableToBitmap(Drawable drawable)
	{
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();

		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
