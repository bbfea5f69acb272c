package com.syvatro.mypermissions.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;

public class ImageTools
{
	public static final Bitmap extractImageFromString(String iconAsString)
	{
		// Everything up to the first comma is dropped, so a data-URI prefix is skipped; with no
		// comma, indexOf gives -1 and the whole string is decoded.
		byte[] iconData=Base64.decode(iconAsString.substring(iconAsString.indexOf(',')+1),Base64.DEFAULT);
		ByteArrayInputStream byteStream=new ByteArrayInputStream(iconData);
		// Returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeStream(byteStream);
	}
}
